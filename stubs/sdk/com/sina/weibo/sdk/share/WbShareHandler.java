package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Stand-in for the Sina Weibo SDK's share handler, which is not to be had here. Weibo is never
 * installed: nothing is sent, and a result read back counts as a failed share.
 */
public class WbShareHandler {

	public WbShareHandler(Activity activity) {
	}

	public boolean registerApp() {
		return false;
	}

	public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
	}

	public void doResultIntent(Intent intent, WbShareCallback callback) {
		if (callback != null) {
			callback.onWbShareFail();
		}
	}
}
