package com.tencent.android.tpush;

/**
 * Stand-in for the XG push SDK's registration result, which is not to be had here.
 */
public class XGPushRegisterResult {

	private String token = "";

	public XGPushRegisterResult() {
	}

	XGPushRegisterResult(String token) {
		this.token = token == null ? "" : token;
	}

	public String getToken() {
		return token;
	}
}
