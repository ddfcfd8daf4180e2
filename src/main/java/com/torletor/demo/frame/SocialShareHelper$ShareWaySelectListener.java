package com.torletor.demo.frame;

import com.torletor.demo.frame.social.content.ShareContent;

/**
 * Called with the list position and the item picked in showShareDialogWithListener.
 */
public interface SocialShareHelper$ShareWaySelectListener
{
	public void onClick(int position, ShareContent shareContent);
}
