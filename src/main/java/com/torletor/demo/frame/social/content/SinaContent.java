package com.torletor.demo.frame.social.content;

/**
 * A Weibo post: the text with the page link, and the picture.
 */
public class SinaContent extends ShareContent {

	@Override
	public String getName() {
		return "新浪微博";
	}
}
