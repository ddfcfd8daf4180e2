package com.torletor.demo.frame.social.content;

import com.torletor.demo.frame.social.content.base.BaseContent;
import com.torletor.demo.frame.social.content.base.ContentType;

/**
 * Content for one share target; its name is what the share-way list shows.
 */
public abstract class ShareContent extends BaseContent {

	public abstract String getName();

	/**
	 * Whether the picture itself is shared rather than a link with a thumbnail.
	 */
	public ContentType getType() {
		return ContentType.WEB_URL;
	}
}
