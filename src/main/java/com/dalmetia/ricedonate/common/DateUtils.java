package com.dalmetia.ricedonate.common;

/**
 * Marks of which app pages are open, set by the pages themselves.
 */
public class DateUtils {

	/** The message centre (message.page.MessageActivity) has been opened. */
	public static boolean messageActive = false;
}
