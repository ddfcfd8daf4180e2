package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

/**
 * Stand-in for the Sina Weibo SDK's access token, which is not to be had here.
 */
public class Oauth2AccessToken {

	/**
	 * Nothing in this stub sets token or uid, so isSessionValid is always false; the SDK's token
	 * gets set after a sign-in.
	 */
	private String token = "";
	private String uid = "";

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token);
	}
}
