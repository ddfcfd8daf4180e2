package com.dalmetia.ricedonate.framework.file.cache;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and clean-up of the app's cache folders (internal and external), for the settings page.
 */
public class CacheUtils {

	/** Deletes everything inside the app's cache folders; the folders themselves stay. */
	public static void clearCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			file.delete();
		}
	}

	/** Total size in bytes of the files below dir; 0 for a missing folder. */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += getDirSize(file);
			}
		}
		return size;
	}

	/** Bytes as megabytes with one decimal, e.g. 1572864 gives "1.5M". */
	public static String formatSize(long size) {
		return String.format(Locale.US, "%.1fM", size / 1024f / 1024f);
	}
}
