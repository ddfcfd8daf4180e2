/*
 * Parses a user profile from JSON; the text fields and daily_today are required, and two optional
 * numbers fall back to UNSET.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove2;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile
{
    /**
     * Marker value -1 for getupTime and walkActive when the server omits them.
     */
    public static int UNSET = -1;

    public String uid = "";
    public String nickname = "";
    public String avatar = "";
    public String introduction = "";
    public int dailyToday = 0;
    public int getupTime = UNSET;
    public int walkActive = UNSET;

    public static UserProfile parse(JSONObject data) throws JSONException
    {
        UserProfile userProfile = new UserProfile();

        // Each of these five keys must be present, or getString or getInt throws JSONException.
        userProfile.uid = data.getString("uid");
        userProfile.nickname = data.getString("nickname");
        userProfile.avatar = data.getString("avatar");
        userProfile.introduction = data.getString("introduction");
        userProfile.dailyToday = data.getInt("daily_today");
        // optInt also falls back to UNSET when the value is not numeric.
        userProfile.getupTime = data.optInt("getup_time", UNSET);
        userProfile.walkActive = data.optInt("walk_active", UNSET);

        return userProfile;
    }
}
