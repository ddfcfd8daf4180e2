package com.torletor.demo.frame;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.torletor.demo.frame.social.AuthCallback;
import com.torletor.demo.frame.social.content.QqContent;

/**
 * After QQ sign-in, sends the content to a QQ friend (with the local copy of the picture when
 * there is one) and passes the outcome to the share's callback.
 */
class QqShareCallback implements AuthCallback {
	private final SocialShareHelper.ShareAction action;
	private final QqContent content;
	private final String imagePath;

	QqShareCallback(SocialShareHelper.ShareAction action, QqContent content, String imagePath) {
		this.action = action;
		this.content = content;
		this.imagePath = imagePath;
	}

	@Override
	public void onAuthorized() {
		if (action.helper.shareHandler == null) {
			action.callback.onCancel();
			return;
		}
		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, content.title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content.description);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, content.url);
		if (!TextUtils.isEmpty(imagePath)) {
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
		} else {
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, content.imageUrl);
		}
		action.helper.shareHandler.shareToQq(params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
				action.callback.onComplete();
			}

			@Override
			public void onError(UiError error) {
				action.callback.onError("QQ分享失败");
			}

			@Override
			public void onCancel() {
				action.callback.onCancel();
			}
		});
	}

	@Override
	public void onAuthFailed(String message) {
		action.callback.onError(message);
	}

	@Override
	public void onAuthCancelled() {
		action.callback.onCancel();
	}
}
