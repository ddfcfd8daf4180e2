package com.torletor.demo.frame.social.content;

/**
 * A web page posted to WeChat Moments.
 */
public class WeixinTimelineWebContent extends ShareContent {

	@Override
	public String getName() {
		return "朋友圈";
	}
}
