/*
 * install only stores the AuthInfo.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

/**
 * Stand-in for the Sina Weibo SDK's set-up call, which is not to be had here. Weibo is never
 * installed.
 */
public class WbSdk {

	private static AuthInfo authInfo;

	public static void install(Context context, AuthInfo info) {
		authInfo = info;
	}

	public static boolean isWbInstall(Context context) {
		return false;
	}
}
