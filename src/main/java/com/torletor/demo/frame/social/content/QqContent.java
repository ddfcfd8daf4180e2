package com.torletor.demo.frame.social.content;

/**
 * A web page sent to a QQ friend.
 */
public class QqContent extends ShareContent {

	@Override
	public String getName() {
		return "QQ好友";
	}
}
