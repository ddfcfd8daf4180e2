package com.torletor.demo.frame.social.content;

import com.torletor.demo.frame.social.content.base.ContentType;

/**
 * A picture sent to a WeChat friend.
 */
public class WeixinSessionImageContent extends ShareContent {

	@Override
	public String getName() {
		return "微信好友";
	}

	@Override
	public ContentType getType() {
		return ContentType.IMAGE;
	}
}
