package com.dalmetia.ricedonate.framework.cache.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of loaded bitmaps shared by the image views, keyed by the caller's key (view class
 * name plus URL). Holds at most an eighth of the VM's memory; the least recently used go first.
 */
public class BitmapCache {

	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	public static Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}

	public static void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		cache.put(key, bitmap);
	}
}
