package com.torletor.demo.frame.social.content.base;

/**
 * What a WeChat share sends: a web page link (with a thumbnail) or a picture.
 */
public enum ContentType {
	WEB_URL, IMAGE
}
