/*
 * Records one day's step counts in 96 fifteen-minute slots, starting at zeroTime, the start of day
 * from AppUtils.startOfDay. Slots are stored as AppUtils.permuteNibbles of the count and read back
 * through unpermuteNibbles, so the getters and toJson return plain counts while the array holds
 * the stored form. addSteps finds the slot from the timestamp's local hour and minute, and clears
 * the whole array when the timestamp falls outside the day. getTotalSteps calls addSteps with zero
 * steps to trigger that clearing. toJson and loadFromJson exchange the plain counts plus zero_time
 * under matching keys.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuarterStepCounter {
    /**
     * 24 hours times 4 quarters gives 96 slots; slot 0 covers 00:00 to 00:14.
     */
    private int[] quarterSteps = new int[96];
    private long zeroTime;

    public QuarterStepCounter() {
        resetSteps();
        setZeroTime(System.currentTimeMillis());
    }

    private void setZeroTime(long timeStamp) {
        zeroTime = AppUtils.startOfDay(timeStamp);
    }

    private void resetSteps() {
        for (int i = 0; i < 96; i++) {
            // Zero is stored in the same transformed form that every reader passes through
            // unpermuteNibbles.
            quarterSteps[i] = AppUtils.permuteNibbles(0);
        }
    }

    public long getZeroTime() {
        return zeroTime;
    }

    public void addSteps(int steps, long timeStamp) {
        Date date = new Date(timeStamp);
        int hour = date.getHours();
        int minute = date.getMinutes();
        // Example: 13:47 gives 47 / 15 = 3 plus 13 * 4 = 52, which is slot 55. Hours and minutes
        // come from the default time zone.
        int index = minute / 15 + hour * 4;

        // The window runs from zeroTime through zeroTime + 86,400,000 ms, both ends included. The
        // slot index is computed before the reset, and the new day starts from the current clock
        // rather than from timeStamp.
        if (timeStamp > zeroTime + 24 * 3600 * 1000 || timeStamp < zeroTime) {
            // outside the current day, start a new one
            resetSteps();
            setZeroTime(System.currentTimeMillis());
        }

        // Read-modify-write: the slot is decoded, increased by steps, and stored back in
        // transformed form.
        quarterSteps[index] = AppUtils.permuteNibbles(AppUtils.unpermuteNibbles(quarterSteps[index]) + steps);

    }

    public boolean loadFromJson(JSONObject jsonObject) {
        boolean success = false;
        try {
            JSONArray array = jsonObject.getJSONArray("quarter_steps");

            int jsonArraySize = array.length();
            // An array shorter than 96 leaves the later slots untouched. If it has more than 96
            // entries, the index runs past the array, the exception is caught and false is
            // returned, after the first 96 slots have already been overwritten.
            for (int i = 0; i < jsonArraySize; i++) {
                quarterSteps[i] = AppUtils.permuteNibbles(array.getInt(i));
            }
            // A missing zero_time fails after the slots have changed, and zeroTime keeps its old
            // value.
            zeroTime = jsonObject.getLong("zero_time");
            success = true;
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }

        return success;
    }

    public int[] getQuarterSteps() {
        int[] decodedSteps = new int[96];
        for (int i = 0; i < 96; i++) {
            decodedSteps[i] = AppUtils.unpermuteNibbles(quarterSteps[i]);
        }
        return decodedSteps;
    }

    public int[] getHourlySteps() {
        int[] decodedSteps = new int[24];

        for (int i = 0; i < 96; i++) {
            // Example: slots 52 to 55 (13:00 to 13:59) sum into hour 13.
            decodedSteps[i / 4] += AppUtils.unpermuteNibbles(quarterSteps[i]); // integer
                                                                               // devision.
                                                                               // floor.
        }
        return decodedSteps;
    }

    /**
     * Unlike the other getters, this one can clear the day's slots as a side effect of the
     * addSteps call.
     */
    public int getTotalSteps() {
        int total = 0;
        addSteps(0, System.currentTimeMillis()); // resets the counter if the day has changed
        for (int i = 0; i < 96; i++) {
            total += AppUtils.unpermuteNibbles(quarterSteps[i]);
        }
        return total;
    }

    /**
     * Uses the same keys that loadFromJson reads. A JSON error is logged, and the object built up
     * to that point is returned.
     */
    public JSONObject toJson() {
        JSONObject value = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < 96; i++) {
                array.put(AppUtils.unpermuteNibbles(quarterSteps[i]));
            }
            value.put("quarter_steps", array);
            value.put("zero_time", zeroTime);
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }

        return value;
    }

}
