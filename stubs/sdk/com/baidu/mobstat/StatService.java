/*
 * Each method ignores its arguments and has an empty body.
 */
package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the Baidu mobile statistics SDK's StatService, which is not to be had here. It
 * records nothing.
 */
public class StatService {

	public static void setDebugOn(boolean debug) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onPageStart(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String pageName) {
	}
}
