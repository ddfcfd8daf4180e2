package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK's share message, which is not to be had here.
 */
public class WeiboMultiMessage {

	public TextObject textObject;

	public ImageObject imageObject;
}
