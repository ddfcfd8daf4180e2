package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Stand-in for the Xiaomi push SDK's client calls, which are not to be had here. There is no push
 * service to register with, so registering hands out nothing by itself; the registration id is the
 * one a "register" command result delivered to the app's receiver carried (none before).
 */
public class MiPushClient {

	public static final String COMMAND_REGISTER = "register";

	private static final String PREFS = "mipush_stand_in";

	public static void registerPush(Context context, String appId, String appKey) {
	}

	public static String getRegId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("reg_id", null);
	}

	/**
	 * Not in the SDK; PushMessageReceiver keeps a successful register result's id here for
	 * getRegId.
	 */
	static void keepRegId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("reg_id", regId).commit();
	}
}
