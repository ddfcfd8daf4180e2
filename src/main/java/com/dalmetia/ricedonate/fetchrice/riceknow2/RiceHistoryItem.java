/*
 * Models one row of the answer history list and builds rows from server JSON. The object's integer
 * type decides what is filled: type 1 reads a question entry and takes its day of month from a
 * Unix-seconds timestamp, type 2 reads a month header with its year, month and question count, and
 * any other type leaves the defaults in place. fromJsonArray parses the elements in order, so the
 * rows appear exactly in the array's order.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow2;

import com.dalmetia.ricedonate.program.model.ShareInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiceHistoryItem {
    public String title;
    public String content;
    public String answer;
    public boolean expanded = false;
    public ShareInfo share;
    public int dailyId;
    public int day;
    public MonthHeader monthHeader = new MonthHeader();
    /**
     * Defaults to a question row; fromJson overwrites it with the JSON type.
     */
    public int type = ViewType.TYPE_ITEM;

    public static class ViewType {
        public static int TYPE_ITEM = 1;
        public static int TYPE_DATE = 2;
    }

    public static class MonthHeader {
        public int year = 2017;
        public int month = 1;
        public int count = 0;

        public static MonthHeader fromJson(JSONObject json) throws JSONException {
            MonthHeader month = new MonthHeader();
            // The value is in seconds since the epoch. getInt keeps it within int range before it
            // widens to long, and it is then multiplied by 1000 for milliseconds. Year and month
            // follow the device's default time zone, and Calendar.MONTH counts from zero, hence
            // the plus one.
            long date = json.getInt("month");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date * 1000);
            month.year = cal.get(Calendar.YEAR);
            month.month = cal.get(Calendar.MONTH) + 1;
            month.count = json.getInt("num");
            return month;
        }
    }

    public static RiceHistoryItem fromJson(JSONObject json) throws JSONException {
        RiceHistoryItem item = new RiceHistoryItem();
        item.type = json.getInt("type");

        switch(item.type) {
            case 1:
                item.dailyId = json.getInt("daily_id");
                // Multiplying by 1000L makes the product a long, so seconds up to the int limit do
                // not overflow when converted to milliseconds.
                int date = json.getInt("answer_time");
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(date * 1000L);
                item.day = cal.get(Calendar.DAY_OF_MONTH);
                item.title = json.getString("daily_title");
                item.content = json.getString("content");
                item.answer = json.getString("answer");
                item.share = ShareInfo.parse(json.getJSONObject("share"));
                break;

            case 2:
                item.monthHeader = MonthHeader.fromJson(json);
                break;
        }
        return item;
    }

    /**
     * A non-object element or a missing required key throws JSONException, and no partial list is
     * returned.
     */
    public static List<RiceHistoryItem> fromJsonArray(JSONArray array) throws JSONException {
        List<RiceHistoryItem> result = new ArrayList<RiceHistoryItem>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);
            result.add(RiceHistoryItem.fromJson(item));
        }

        return result;
    }
}
