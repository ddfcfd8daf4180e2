package com.tencent.tauth;

/**
 * Stand-in for the Tencent QQ connect SDK's result listener, which is not to be had here.
 */
public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
