/*
 * A static set of URLs shared by every caller, guarded by the class lock so threads can record and
 * query it together. A null URL is never stored and is always reported as not cached.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, for this run of the app, which original pictures were already shown in full, so the
 * viewer opens them straight away next time.
 */
public class ImageCacheManager {

	private static final Set<String> cachedUrls = new HashSet<String>();

	public static synchronized boolean isCached(String url) {
		return url != null && cachedUrls.contains(url);
	}

	public static synchronized void recordCache(String url) {
		if (url != null) {
			cachedUrls.add(url);
		}
	}
}
