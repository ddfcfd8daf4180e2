package com.tencent.android.tpush;

/**
 * Stand-in for the XG push SDK's pass-through message, which is not to be had here.
 */
public class XGPushTextMessage {

	private String content = "";

	public XGPushTextMessage() {
	}

	XGPushTextMessage(String content) {
		this.content = content == null ? "" : content;
	}

	public String getContent() {
		return content;
	}
}
