/*
 * Returns the device identifier that UTDevice.getUtdid gives for a context.
 */
package com.dalmetia.ricedonate.device;

import android.content.Context;

import com.ta.utdid2.device.UTDevice;

public class DeviceIdHelper {
	
    public static String getDeviceId(Context context) {
        return UTDevice.getUtdid(context);
    }
}
