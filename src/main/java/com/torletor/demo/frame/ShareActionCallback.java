package com.torletor.demo.frame;

import android.widget.Toast;

import com.torletor.demo.frame.social.ShareCallback;

/**
 * Turns the outcome of one share into the helper's single result; an error is also shown as a
 * toast.
 */
class ShareActionCallback implements ShareCallback {
	private final SocialShareHelper.ShareAction action;

	ShareActionCallback(SocialShareHelper.ShareAction action) {
		this.action = action;
	}

	@Override
	public void onComplete() {
		action.helper.reportResult(ShareResult.RES_OK);
	}

	@Override
	public void onError(String message) {
		if (action.helper.activity != null && message != null) {
			Toast.makeText(action.helper.activity, message, Toast.LENGTH_SHORT).show();
		}
		action.helper.reportResult(ShareResult.RES_ERROR);
	}

	@Override
	public void onCancel() {
		action.helper.reportResult(ShareResult.RES_CANCLE);
	}
}
