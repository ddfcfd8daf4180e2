package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/**
 * Stand-in for the Sina Weibo SDK's sign-in handler, which is not to be had here. Weibo is never
 * installed, so authorize reports a failure through the listener.
 */
public class SsoHandler {

	public SsoHandler(Activity activity) {
	}

	public void authorize(WbAuthListener listener) {
		if (listener != null) {
			listener.onFailure(new WbConnectErrorMessage("-1", "Weibo is not installed"));
		}
	}

	/** No Weibo screen was ever started, so there is no result to read. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
