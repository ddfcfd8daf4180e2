package com.torletor.demo.frame;

import android.content.DialogInterface;

/**
 * Cancelling the "preparing" dialog abandons the share: the data still loading is dropped and the
 * share ends as cancelled.
 */
class ShareCancelListener implements DialogInterface.OnCancelListener {
	private final SocialShareHelper.ShareAction action;

	ShareCancelListener(SocialShareHelper.ShareAction action) {
		this.action = action;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		action.helper.startTime = 0;
		action.helper.reportResult(ShareResult.RES_CANCLE);
	}
}
