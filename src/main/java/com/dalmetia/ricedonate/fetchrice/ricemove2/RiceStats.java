/*
 * Turns a JSON object into walking statistics; four counters are required and the rest default
 * when absent.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove2;

import org.json.JSONException;
import org.json.JSONObject;

public class RiceStats
{
    public int allStepNum = 0;
    public int walkGoalDays = 0;
    public int walkTotal = 0;
    public int walkRice = 0;
    public String meetUid = "";
    public String meetAvatar = "";
    public int meetStep = 0;
    public int walkToday = 0;
    public boolean meetGreeted = false;

    public static RiceStats parse(JSONObject data) throws JSONException
    {
        RiceStats stats = new RiceStats();

        // getInt throws JSONException when any of these four keys is missing, so parse returns no
        // partial object.
        stats.allStepNum = data.getInt("all_step_num");
        stats.walkGoalDays = data.getInt("walk_goal_consday");
        stats.walkTotal = data.getInt("walk_total");
        stats.walkRice = data.getInt("walk_rice");
        // optString yields an empty string when the key is absent.
        stats.meetUid = data.optString("meet_uid");
        stats.meetAvatar = data.optString("meet_avatar");
        stats.meetStep = data.optInt("meet_step", 0);
        stats.walkToday = data.optInt("walk_today", 0);

        int greeted = data.optInt("meet_greeted", 0);
        // Only exactly 1 marks the meeting as greeted; 0, absence or any other number leave it
        // false.
        if (greeted == 1)
        {
            stats.meetGreeted = true;
        }

        return stats;
    }
}
