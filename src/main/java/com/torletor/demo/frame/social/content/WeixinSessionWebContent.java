package com.torletor.demo.frame.social.content;

/**
 * A web page sent to a WeChat friend.
 */
public class WeixinSessionWebContent extends ShareContent {

	@Override
	public String getName() {
		return "微信好友";
	}
}
