/*
 * Stores on/off step options in ConfigStore as strings, where a non-empty value (written as "1")
 * means set and a null or empty value means unset, and manages one shared partial wake lock. The
 * notification option is stored inverted: enabling it writes an empty string, and
 * isNotificationEnabled is true when the value is null or empty. The wake lock runs opposite to
 * the keep-awake flag: it is acquired while the flag is empty and released when the flag is set.
 */
package com.dalmetia.ricedonate.fetchrice.step;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.storage.ConfigStore;

public class StepSettings {
    public static void applyKeepAwake() {
        if (!isKeepAwakeEnabled()) {
            acquireWakeLock();
        }
    }

    public static void setKeepAwake(boolean enabled) {
        if (enabled) {
            ConfigStore.getInstance().put("step_keepawake_config", "1");
            releaseWakeLock();
        } else {
            ConfigStore.getInstance().put("step_keepawake_config", "");
            acquireWakeLock();
        }
    }

    public static void setNotification(boolean enabled) {
        if (enabled) {
            ConfigStore.getInstance().put("step_notification_config", "");
        } else {
            ConfigStore.getInstance().put("step_notification_config", "1");
        }
    }

    public static boolean isKeepAwakeEnabled() {
        return !TextUtils.isEmpty(ConfigStore.getInstance().get("step_keepawake_config"));

    }

    public static void setMi(boolean enabled) {
        if (enabled) {
            ConfigStore.getInstance().put("step_mi_config", "1");
        } else {
            ConfigStore.getInstance().put("step_mi_config", "");
        }
    }

    public static boolean isNotificationEnabled() {
        return TextUtils.isEmpty(ConfigStore.getInstance().get("step_notification_config"));

    }

    public static void setShake(boolean enabled) {
        if (enabled) {
            ConfigStore.getInstance().put("step_shake_config", "1");
        } else {
            ConfigStore.getInstance().put("step_shake_config", "");
        }
    }

    public static boolean isMiEnabled() {
        return !TextUtils.isEmpty(ConfigStore.getInstance().get("step_mi_config"));

    }

    public static boolean isShakeEnabled() {
        return !TextUtils.isEmpty(ConfigStore.getInstance().get("step_shake_config"));

    }

    /**
     * Static, so at most one lock exists per process; the null checks make a repeated acquire or
     * release do nothing.
     */
    private static PowerManager.WakeLock wakeLock;

    private static void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) DonateApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off, and acquire()
            // with no timeout holds it until releaseWakeLock runs.
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "STEP");
            wakeLock.acquire();
        }
    }

    private static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
