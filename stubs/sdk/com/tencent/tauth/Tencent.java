package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.AssistActivity;

/**
 * Stand-in for the Tencent QQ connect SDK's entry point, which is not to be had here. Sign-in
 * always reports that QQ is not installed. Sharing does too, unless QQ's package is on the phone:
 * then the share goes to QQ through the SDK's screen (AssistActivity, which answers for QQ) and
 * QQ's answer comes back to the caller's onActivityResult, which hands it to onActivityResultData.
 */
public class Tencent {

	/** Reported through UiError.errorCode when QQ is not there. */
	public static final int ERROR_NOT_INSTALLED = -6;

	/** The request codes of a share to QQ and to Qzone (the SDK's Constants). */
	public static final int REQUEST_QQ_SHARE = 10103;
	public static final int REQUEST_QZONE_SHARE = 10104;

	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	private QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		// Each call makes a new instance and ignores context, so a token set on one instance is
		// not seen by another. The SDK's createInstance hands back the same instance for the same
		// appId.
		return new Tencent(appId);
	}

	public boolean isQQInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Opens the SDK's sign-in screen, which closes at once, and reports that QQ is not there. */
	public int login(Activity activity, String scope, IUiListener listener) {
		activity.startActivity(new Intent(activity, AssistActivity.class));
		reportNotInstalled(listener);
		return ERROR_NOT_INSTALLED;
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		reportNotInstalled(listener);
		return ERROR_NOT_INSTALLED;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, REQUEST_QQ_SHARE);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, REQUEST_QZONE_SHARE);
	}

	private void share(Activity activity, Bundle params, IUiListener listener, int requestCode) {
		if (!isQQInstalled(activity)) {
			reportNotInstalled(listener);
			return;
		}
		Intent intent = new Intent(activity, AssistActivity.class);
		intent.putExtra(AssistActivity.EXTRA_SHARE, params);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Hands QQ's answer to a share to the listener: sent (onComplete) or not (onCancel). Other
	 * results (the sign-in screen is not started for one) are not the SDK's.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
			return false;
		}
		// onComplete gets an empty JSONObject here, and data is never read. In the SDK, the
		// response is whatever QQ sends back in data.
		if (listener != null) {
			if (resultCode == Activity.RESULT_OK) {
				listener.onComplete(new org.json.JSONObject());
			} else {
				listener.onCancel();
			}
		}
		return true;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return token;
	}

	private static void reportNotInstalled(IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
		}
	}
}
