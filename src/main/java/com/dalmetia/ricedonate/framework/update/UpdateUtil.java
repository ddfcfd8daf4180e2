/*
 * Both methods read this package's versionCode from the PackageManager; getVersion returns it as
 * text. On failure they return 0 or "0", so callers always get a number.
 */
package com.dalmetia.ricedonate.framework.update;

import android.content.Context;

/**
 * The installed app's version code, as sent to the server.
 */
public class UpdateUtil {

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getVersion(Context context) {
		try {
			return "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return "0";
		}
	}
}
