package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Alibaba's UTDID device-id SDK, which is not to be had here. It gives an id made
 * once and kept in the app's preferences, as the real one keeps its id for the device.
 */
public class UTDevice {

	public static String getUtdid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("utdid_stand_in", Context.MODE_PRIVATE);
		String id = prefs.getString("utdid", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("utdid", id).commit();
		}
		return id;
	}
}
