package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the Xiaomi push SDK's message, which is not to be had here.
 */
public class MiPushMessage {

	private String content = "";

	public String getContent() {
		return content;
	}
}
