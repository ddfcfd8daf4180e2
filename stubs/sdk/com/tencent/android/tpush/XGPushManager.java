package com.tencent.android.tpush;

import android.content.Context;

/**
 * Stand-in for the XG push SDK's registration call, which is not to be had here. There is no push
 * service to register with, so no registration result ever comes back.
 */
public class XGPushManager {

	public static void registerPush(Context context) {
	}
}
