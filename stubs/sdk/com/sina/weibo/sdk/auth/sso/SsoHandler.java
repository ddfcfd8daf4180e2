package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.web.WeiboSdkWebActivity;

/**
 * Stand-in for the Sina Weibo SDK's sign-in handler, which is not to be had here. Weibo is never
 * installed, so authorize reports a failure through the listener.
 */
public class SsoHandler {

	private Activity activity;

	public SsoHandler(Activity activity) {
		this.activity = activity;
	}

	/** Opens the SDK's sign-in screen, which closes at once, and reports that Weibo is not there. */
	public void authorize(WbAuthListener listener) {
		activity.startActivity(new Intent(activity, WeiboSdkWebActivity.class));
		if (listener != null) {
			listener.onFailure(new WbConnectErrorMessage("-1", "Weibo is not installed"));
		}
	}

	/** The sign-in screen is not started for a result, so there is no result to read. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
