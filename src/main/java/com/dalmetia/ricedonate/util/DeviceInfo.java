/*
 * Gives device details: the brand from Build, the telephony device id from the application's
 * TelephonyManager, and the model from the framework class of the same name.
 */
package com.dalmetia.ricedonate.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalmetia.ricedonate.app.DonateApplication;

public class DeviceInfo {

	/**
	 * Created eagerly; getBrand is static and does not use it.
	 */
	private static DeviceInfo instance = new DeviceInfo();

	public static DeviceInfo getInstance() {
		return instance;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	/**
	 * The phone's device id, sent as "imei" with every request; empty where the phone does not
	 * give it out (no permission, no telephony), as a null would break the request url.
	 */
	public String getImei() {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) DonateApplication.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			imei = null;
		}
		return imei != null ? imei : "";
	}

	public String getDeviceModel() {
		// Fully qualified because this class shares the simple name DeviceInfo.
		return com.dalmetia.ricedonate.framework.DeviceInfo.getModel();
	}
}
