package com.sina.weibo.sdk.share;

/**
 * Stand-in for the Sina Weibo SDK's share result listener, which is not to be had here.
 */
public interface WbShareCallback {

	void onWbShareSuccess();

	void onWbShareCancel();

	void onWbShareFail();
}
