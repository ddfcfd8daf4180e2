/*
 * Returns Build.MODEL, or an empty string in place of a null or empty model.
 */
package com.dalmetia.ricedonate.framework;

import android.os.Build;
import android.text.TextUtils;

public class DeviceInfo {

    public static final String getModel() {
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            model = "";
        }
        return model;
    }
}
