package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.AssistActivity;

/**
 * Stand-in for the Tencent QQ connect SDK's entry point, which is not to be had here. QQ is never
 * installed: sign-in and sharing report that through the listener the caller gives.
 */
public class Tencent {

	/** Reported through UiError.errorCode when QQ is not there. */
	public static final int ERROR_NOT_INSTALLED = -6;

	private QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isQQInstalled(Context context) {
		return false;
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
		reportNotInstalled(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		reportNotInstalled(listener);
	}

	/** The sign-in screen is not started for a result, so no result belongs to the SDK. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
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
