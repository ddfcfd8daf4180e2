package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the Baidu mobile statistics SDK's page and event calls, which are not to be had
 * here. It records nothing.
 */
public class f {

	public static void a(boolean debug) {
	}

	public static void a(Context context) {
	}

	public static void b(Context context) {
	}

	public static void a(Context context, String eventId, String label, int count) {
	}

	public static void a(Context context, String eventId, String label) {
	}

	public static void a(Context context, String pageName) {
	}
}
