package com.dalmetia.ricedonate.util;

import android.content.res.Resources;

/**
 * Converts sizes in dp to pixels on the device's display.
 */
public class DensityUtil {

	public static float density = Resources.getSystem().getDisplayMetrics().density;

	public static int dpToPx(float dp) {
		return (int) (dp * density + 0.5f);
	}

	public static int dipToPx(float dp) {
		return dpToPx(dp);
	}

	public static int dp2px(float dp) {
		return dpToPx(dp);
	}

	public static int dip2px(float dp) {
		return dpToPx(dp);
	}

	/**
	 * Pixels to sp, for TextView.setTextSize (ShareCardBuilder).
	 */
	public static int pxToSp(float px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
