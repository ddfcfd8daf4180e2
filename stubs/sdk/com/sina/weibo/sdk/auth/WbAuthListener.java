package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Sina Weibo SDK's sign-in listener, which is not to be had here.
 */
public interface WbAuthListener {

	void onSuccess(Oauth2AccessToken token);

	void cancel();

	void onFailure(WbConnectErrorMessage errorMessage);
}
