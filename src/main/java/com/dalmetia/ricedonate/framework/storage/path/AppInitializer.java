/*
 * Both getters go through ensureDir. It puts a named subfolder under the folder from
 * AppUtils.ensureRiceDirectory, creates it when absent and returns its absolute path. The check
 * runs on every call, so a folder deleted in between is made again.
 */
package com.dalmetia.ricedonate.framework.storage.path;

import com.dalmetia.ricedonate.util.AppUtils;

import java.io.File;

/**
 * The app's own folders on the phone's storage (under the "rice" folder), made on first use.
 */
public class AppInitializer {

	/** Where downloaded updates of the app are kept. */
	public static String getApkDir() {
		return ensureDir("apk");
	}

	/** Where pictures the app makes (e.g. chat thumbnails) are kept. */
	public static String getImageDir() {
		return ensureDir("image");
	}

	private static String ensureDir(String name) {
		File dir = new File(AppUtils.ensureRiceDirectory(), name);
		if (!dir.exists()) {
			// The result of mkdirs is not checked, so the path is returned even when the folder
			// could not be made.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
