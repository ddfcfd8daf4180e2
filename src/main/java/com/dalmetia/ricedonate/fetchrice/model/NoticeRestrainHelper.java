/*
 * Keeps a persisted count, under one ConfigStore key, of how many times a notice has been allowed.
 * Each showNoticeIfAllowed call raises the count until it reaches 3; after that, calls turn the
 * push-known flag in PushPreferences off. clearNoticeRestrain empties the count and turns the flag
 * back on, while clearNoticeCount only empties the count.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.storage.ConfigStore;
import com.dalmetia.ricedonate.more.PushPreferences;
import com.dalmetia.ricedonate.util.DebugLog;

public class NoticeRestrainHelper {
    
    public static void showNoticeIfAllowed() {
        int noticeTimes = getNoticeCount();
        DebugLog.logError("rickknow notice times now:" + noticeTimes);
        // Counts 0, 1 and 2 are raised by one, and a count of 3 or more stays as it is. For
        // example, three calls store "3", and the fourth call sets the flag to false.
        if (getNoticeCount() >= 3) {
            PushPreferences.setPushKnown(false);
        } else {
            ConfigStore.getInstance().putString(
                    "RICEKNOWNOTICERESTRAIN_PERSISTENT_KEY",
                    String.valueOf(noticeTimes + 1));
        }
    }

    public static void clearNoticeRestrain() {
        ConfigStore.getInstance().putString("RICEKNOWNOTICERESTRAIN_PERSISTENT_KEY", "");
        PushPreferences.setPushKnown(true);
    }

    public static void clearNoticeCount() {
        ConfigStore.getInstance().putString("RICEKNOWNOTICERESTRAIN_PERSISTENT_KEY", "");
    }
    
    public static int getNoticeCount() {
        int result = 0;
        {
            String countStr = ConfigStore.getInstance().getString(
                    "RICEKNOWNOTICERESTRAIN_PERSISTENT_KEY");
            boolean valid = false;
            // An empty or missing value counts as 0.
            if (!TextUtils.isEmpty(countStr)) {
                try {
                    // Text that is not a number makes valueOf throw. The error is logged, and the
                    // method falls through to return 0.
                    result = Integer.valueOf(countStr);
                    valid = true;
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }
                if (valid) {
                    return result;
                }
            }
        }
        return 0;
    }
}
