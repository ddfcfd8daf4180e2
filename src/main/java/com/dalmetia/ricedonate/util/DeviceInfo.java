package com.dalmetia.ricedonate.util;

import android.os.Build;

public class DeviceInfo {

	public static String getBrand() {
		return Build.BRAND;
	}
}
