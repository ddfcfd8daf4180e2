package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK's text share object, which is not to be had here.
 */
public class TextObject {

	public String text;
}
