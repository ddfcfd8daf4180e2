/*
 * Answers whether the user has not yet shared today, by storing the time of the last share as a
 * millisecond string under one ConfigStore key. markShared writes the current time, and
 * isFirstShareToday compares that time with now by calendar day. A single instance is reached
 * through getInstance.
 */
package com.dalmetia.ricedonate.program.model;

import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.storage.ConfigStore;

import java.util.Calendar;

public class FirstShareTracker {
    private FirstShareTracker() {
    }

    public static FirstShareTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Days are compared in the default time zone by year and day of year, so 23:59 and 00:01 on
     * the next day count as different days.
     */
    private static boolean isSameDay(long ts1, long ts2) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts1);
        int day1 = c.get(Calendar.DAY_OF_YEAR);
        int year1 = c.get(Calendar.YEAR);
        c.clear();
        c.setTimeInMillis(ts2);
        int day2 = c.get(Calendar.DAY_OF_YEAR);
        int year2 = c.get(Calendar.YEAR);
        return (day1 == day2) && (year1 == year2);
    }

    /**
     * 本地没有保存分享时间，或者上次分享的时间与今天日期不同，则满足一天首次分享
     * @return 是否满足一天内首次分享
     */
    public boolean isFirstShareToday() {
        String firstshare = ConfigStore.getInstance().get("first_share_save");
        if (TextUtils.isEmpty(firstshare)) {
            return true;
        }
        return !isSameDay(Long.valueOf(firstshare), System.currentTimeMillis());
    }

    /**
     * 记下本日已分享过
     */
    public void markShared() {
        ConfigStore.getInstance().put(
                "first_share_save",
                String.valueOf(System.currentTimeMillis()));
    }

    private static class InstanceHolder {
        static final FirstShareTracker INSTANCE = new FirstShareTracker();
    }
}
