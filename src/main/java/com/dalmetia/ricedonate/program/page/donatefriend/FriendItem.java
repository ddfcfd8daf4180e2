/*
 * Holds one friend entry from the friend list API and parses it from JSON, one object at a time or
 * a whole array.
 */
package com.dalmetia.ricedonate.program.page.donatefriend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendItem {
    public String uid;
    public String avatarUrl = "";
    public int riceNum = 0;
    public String nickname = "";
    public int userType = 0;

    /**
     * follow_uid and nickname are required, and getString throws JSONException when either is
     * absent. avatar, rice_num and user_type fall back to an empty string or 0.
     */
    public static FriendItem parse(JSONObject json) throws JSONException {
        FriendItem item = new FriendItem();
        item.uid = json.getString("follow_uid");
        item.nickname = json.getString("nickname");
        item.avatarUrl = json.optString("avatar");
        item.riceNum = json.optInt("rice_num");
        item.userType = json.optInt("user_type");
        return item;
    }

    /**
     * Parses entries in array order. The first bad entry throws, so no partial list is returned.
     */
    public static List<FriendItem> parseList(JSONArray array) throws JSONException {
        List<FriendItem> list = new ArrayList<FriendItem>();
        for (int i = 0; i < array.length(); ++i) {
            list.add(FriendItem.parse(array.getJSONObject(i)));
        }
        return list;
    }
}
