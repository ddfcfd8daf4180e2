/*
 * Records in ConfigStore, under one key, the millisecond time at which a know message was last
 * marked seen, and answers whether that mark is absent or falls on an earlier calendar day. One
 * lazily created instance serves all callers; markKnowSeenToday writes the mark and
 * isKnowPendingToday reads it.
 */
package com.dalmetia.ricedonate.message.pullmsg;

import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.storage.ConfigStore;

import java.util.Calendar;

public class KnowSeenTracker {

    private KnowSeenTracker() {
    }

    public static KnowSeenTracker getInstance() {
        return KnowSeenTrackerHolder.instance;
    }
    
    /**
     * Compares calendar year and day of year in the default time zone, so 23:59 and 00:01 the next
     * day count as different days.
     */
    private static boolean isSameDay(long oldValue, long newValue) {
        Calendar c = Calendar.getInstance();
        
        c.setTimeInMillis(oldValue);
        int nOldDay = c.get(Calendar.DAY_OF_YEAR);
        int nOldYear = c.get(Calendar.YEAR);
        
        c.clear();
        c.setTimeInMillis(newValue);
        int nNewDay = c.get(Calendar.DAY_OF_YEAR);
        int nNewYear = c.get(Calendar.YEAR);
        
        return (nOldDay == nNewDay) && (nOldYear == nNewYear);
    }
    
    /**
     * 今天是否还没有看过know消息
     */
    public boolean isKnowPendingToday() {
        String rangeTimestampStr = ConfigStore.getInstance().getString("rice_know_be_seen_today");
        boolean knowBeSeenToday = TextUtils.isEmpty(rangeTimestampStr)
                || !isSameDay(Long.valueOf(rangeTimestampStr), System.currentTimeMillis());
        
        return knowBeSeenToday;
    }
    
    public void markKnowSeenToday() {
        ConfigStore.getInstance().putString("rice_know_be_seen_today", String.valueOf(System.currentTimeMillis()));
    }
    
    private static class KnowSeenTrackerHolder {
        static final KnowSeenTracker instance = new KnowSeenTracker();
    }
}
