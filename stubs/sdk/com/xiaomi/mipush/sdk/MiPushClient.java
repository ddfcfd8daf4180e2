package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Stand-in for the Xiaomi push SDK's client calls, which are not to be had here. There is no push
 * service to register with, so no registration id is ever handed out.
 */
public class MiPushClient {

	public static void registerPush(Context context, String appId, String appKey) {
	}

	public static String getRegId(Context context) {
		return null;
	}
}
