package com.torletor.demo.frame.social.qq;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torletor.demo.frame.social.AuthCallback;

/**
 * Signs in to QQ (Tencent connect) for the activity it was made with, and shares through QQ once
 * signed in.
 */
public class QqAuthHelper {
	private static final String APP_ID = "YOUR_QQ_APP_ID";

	private Activity activity;
	private Tencent tencent;
	private boolean authorized = false;

	public QqAuthHelper(Activity activity) {
		this.activity = activity;
		tencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
	}

	/**
	 * Signs in unless already signed in during this helper's life, then tells the callback.
	 */
	public void authorize(final AuthCallback callback) {
		if (authorized) {
			callback.onAuthorized();
			return;
		}
		if (activity == null) {
			callback.onAuthFailed("QQ授权失败");
			return;
		}
		tencent.login(activity, "all", new IUiListener() {
			@Override
			public void onComplete(Object response) {
				authorized = true;
				callback.onAuthorized();
			}

			@Override
			public void onError(UiError error) {
				callback.onAuthFailed(error != null && error.errorMessage != null ? error.errorMessage : "QQ授权失败");
			}

			@Override
			public void onCancel() {
				callback.onAuthCancelled();
			}
		});
	}

	/**
	 * Sends a share to QQ; the listener hears how it ended.
	 */
	public void shareToQq(Bundle params, IUiListener listener) {
		if (activity == null) {
			listener.onCancel();
			return;
		}
		tencent.shareToQQ(activity, params, listener);
	}

	public void release() {
		activity = null;
	}
}
