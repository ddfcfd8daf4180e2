package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Sina Weibo SDK's sign-in failure report, which is not to be had here.
 */
public class WbConnectErrorMessage {

	private String errorCode;
	private String errorMessage;

	public WbConnectErrorMessage(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
