/*
 * Holds one institution search hit; SearchFragment reads userType, id, group, introUrl, nickname
 * and uid to choose where a tap goes.
 */
package com.dalmetia.ricedonate.main.page.search;

import org.json.JSONObject;

public class SearchUser {
    public String uid;
    public int id;
    public String nickname;
    public String avatar;
    public int userType;
    public int group;
    public String introUrl = "http://www.portal.example";


    public static SearchUser parse(JSONObject json) {
        SearchUser user = new SearchUser();
        user.uid = json.optString("uid");
        user.id = json.optInt("id");
        user.nickname = json.optString("nickname");
        user.avatar = json.optString("avatar");
        user.userType = json.optInt("user_type");
        user.group = json.optInt("group");
        // optString yields an empty string for a missing key, so each parsed object replaces the
        // field's initial value.
        user.introUrl = json.optString("intro_url");

        return user;
    }
}
