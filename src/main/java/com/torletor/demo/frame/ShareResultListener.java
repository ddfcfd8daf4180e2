package com.torletor.demo.frame;

import com.torletor.demo.frame.social.content.ShareContent;

/**
 * Hears once per share how the share of the chosen content ended.
 */
public interface ShareResultListener {
	public void onShareResult(ShareContent content, ShareResult result);
}
