package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the Baidu mobile statistics SDK's event call, which is not to be had here. It
 * records nothing.
 */
public class e {

	public static void a(Context context, String eventId, String label) {
	}

	/** Page start. */
	public static void a(Context context, String pageName) {
	}

	/** Page end. */
	public static void b(Context context, String pageName) {
	}
}
