package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK's image share object, which is not to be had here.
 */
public class ImageObject {

	public byte[] imageData;
	public String imagePath;
}
