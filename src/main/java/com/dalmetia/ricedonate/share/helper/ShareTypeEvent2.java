/*
 * Event whose constructor writes the channel into a static field before the event is posted.
 */
package com.dalmetia.ricedonate.share.helper;

/**
 * Posted by SocialShare when the app of the picked channel is not installed. Like
 * ShareTypeEvent, the type is kept in a static field that ShareActivity reads.
 */
public class ShareTypeEvent2 {

	/**
	 * -1 until the first event is created.
	 */
	public static int shareType = -1;

	public ShareTypeEvent2(int type) {
		shareType = type;
	}
}
