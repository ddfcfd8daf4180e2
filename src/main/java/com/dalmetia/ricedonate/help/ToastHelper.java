/*
 * Static forwarders only: toasts go to ToastUtil, the network check to AppUtils, and the three dp
 * methods share one computation, so they always agree.
 */
package com.dalmetia.ricedonate.help;

import android.content.Context;

import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.util.AppUtils;

/**
 * Small helpers the screens call with a Context at hand: the app's styled toast (one at a time,
 * through ToastUtil), dp to pixels on that context's display, and whether a network is there.
 */
public class ToastHelper {

	public static void show(Context context, String text, boolean isOrange) {
		ToastUtil.showToast(text, isOrange);
	}

	public static void showToast(Context context, String text, boolean isOrange) {
		ToastUtil.showToast(text, isOrange);
	}

	public static void showToast(String text) {
		ToastUtil.showMessage(text);
	}

	public static void showShortToast(Context context, int msgId) {
		ToastUtil.showMessage(msgId);
	}

	public static int dipToPx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// giving 5 where plain truncation would give 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dpToPx(Context context, float dp) {
		// Another name for dipToPx, with the same result.
		return dipToPx(context, dp);
	}

	/**
	 * Another name for dipToPx, with the same result.
	 */
	public static int dip2px(Context context, float dp) {
		return dipToPx(context, dp);
	}

	public static boolean isNetworkAvailable(Context context) {
		return AppUtils.isNetworkConnected(context);
	}
}
