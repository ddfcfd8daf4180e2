package com.torletor.demo.frame.social.content;

import com.torletor.demo.frame.social.content.base.ContentType;

/**
 * A picture posted to WeChat Moments.
 */
public class WeixinTimelineImageContent extends ShareContent {

	@Override
	public String getName() {
		return "朋友圈";
	}

	@Override
	public ContentType getType() {
		return ContentType.IMAGE;
	}
}
