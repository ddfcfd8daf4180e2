package com.tencent.connect.auth;

/**
 * Stand-in for the Tencent QQ connect SDK's token holder, which is not to be had here.
 */
public class QQToken {

	private String appId;
	private String accessToken;
	private String openId;
	private String expiresIn;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
