package com.dalmetia.ricedonate.program.model;

import com.dalmetia.ricedonate.message.entity.Notice;

import java.util.List;

/**
 * Lists kept between openings of the message centre's pages; a page's list is dropped (set to
 * null) when new unread items arrive for it, so the page loads afresh.
 */
public class DonateCache {

	/** Project news (ProjecNewsPage). */
	public static List<Notice> recentCache;
	/** Event messages. */
	public static List<?> eventCache;
	/** Private messages. */
	public static List<?> personalCache;
}
