package com.torletor.demo.frame;

import com.torletor.demo.frame.social.content.ShareContent;

/**
 * Hears which share target was picked in the share-way list, before the share starts.
 */
public interface ShareItemSelectListener {
	public void onItemSelected(ShareContent content);
}
