/*
 * Stores the per-account contact list as a JSON array string in preferences and answers counts
 * about it, loading the list fresh for each count. Loading also clears weekly call counts whose
 * last call fell outside the current week, and writes the list back only when something changed. A
 * separate timestamp records when a weekly notice was last shown.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat2;

import android.content.Context;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class ContactManager {

    public static int countContacts() {
        List<Contact> contacts = loadContacts();

        // Empty-number entries are placeholder slots, so they are subtracted from the total.
        int count = contacts.size();
        for (Contact contact : contacts) {
            if (contact.phoneNumber.equals("")) {
                count --;
            }
        }

        return count;
    }

    public static void saveContacts(List<Contact> contacts) {
        PrefsUtil.putString2("rice_chat", "contact_save_" + AccountManager.getInstance().getUidMd5(), Contact.toJsonArray(contacts));
    }

    public static boolean isSameWeekAsNow(long time) {
        return isSameWeek(time, System.currentTimeMillis());
    }

    public static boolean isSameWeek(long ta, long tb) {

        // Orders the pair so ta is the earlier time, which makes the result independent of
        // argument order.
        if (ta >= tb) {
            long td = ta;
            ta = tb;
            tb = td;
        }

        // Week numbers follow the default Calendar settings. Dec 31 and Jan 2 can share week 1
        // while their years differ; being 2 days apart, within 14 days (1,209,600,000 ms), they
        // count as the same week. Two dates a year apart with the same week number exceed that
        // limit and do not.
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(tb);

        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(ta);

        // same week number; across different years only if at most two weeks apart
        return (c2.get(Calendar.WEEK_OF_YEAR) == c1.get(Calendar.WEEK_OF_YEAR))
                && ((c2.get(Calendar.YEAR) == c1.get(Calendar.YEAR)) || ((tb - ta) <= 14 * 24 * 3600 * 1000));
    }

    public static boolean isNoticeThisWeek(Context context) {
        // With no stored time, the default 0 is the epoch, which is never in the current week, so
        // a notice is reported as not yet shown.
        long time = PrefsUtil.getLong2("chat_notice", "time", (long)0);
        return isSameWeekAsNow(time);
    }

    public static int countNotCalled() {
        List<Contact> contacts = loadContacts();
        int count = 0;
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            if (!contact.phoneNumber.equals("") && (contact.weekCallCount == 0)) {
                count ++;
            }
        }
        return count;
    }

    public static void recordNoticeTime(Context context) {
        PrefsUtil.putLong2("chat_notice", "time", System.currentTimeMillis());
    }

    public static boolean resetWeeklyCounts(List<Contact> contacts) {
        boolean changed = false;

        long now = System.currentTimeMillis();
        for (Contact contact : contacts) {
            // Only entries with calls are checked, so the method returns true only when at least
            // one count was actually cleared.
            if (contact.weekCallCount > 0 && !isSameWeekAsNow(contact.lastCallTime)) {
                changed = true;
                contact.weekCallCount = 0;
            }
        }

        return changed;
    }

    public static List<Contact> loadContacts() {
        List<Contact> contactList;

        String json = PrefsUtil.getString3("rice_chat", "contact_save_" + AccountManager.getInstance().getUidMd5());
        try {
            JSONArray ja = new JSONArray(json);
            contactList = Contact.fromJsonArray(ja);
            if (resetWeeklyCounts(contactList)) {
                saveContacts(contactList); // make changes to file
            }

        } catch(Exception e) {
            // Any read or parse failure replaces the stored list with a single empty slot and
            // saves it, overwriting the previous data.
            DebugLog.logError(e.getMessage());
            // reset to a single empty slot
            contactList = new ArrayList<Contact>();
            contactList.add(new Contact());
            saveContacts(contactList);
        }

        return contactList;
    }

    public static boolean isSaturday() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        // DAY_OF_WEEK is computed in the device's default time zone.
        return (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
    }

}
