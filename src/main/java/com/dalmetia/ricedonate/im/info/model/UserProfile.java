/*
 * Models another user's public profile and parses it from JSON, either one object at a time or as
 * an array into a list or into a UserProfileList wrapper.
 */
package com.dalmetia.ricedonate.im.info.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    /**
     * Wraps the result of parseList; a failing element makes parse throw instead of returning a
     * partial list.
     */
    public static class UserProfileList {
        public List<UserProfile> users;
        public static UserProfileList parse(JSONArray json) throws JSONException {
            UserProfileList userProfileList = new UserProfileList();
            userProfileList.users = UserProfile.parseList(json);
            return userProfileList;
        }
    }
    public String uid;                      //  User id
    public String nickname;                 //  昵称
    public String avatarUrl;                //  头像
    public int level;                       //  等级
    public int riceDonate;                  //  累计认捐数

    public int userType = 0;                //  用户类型
    /**
     * Stored as read from follow_status, 0 when absent; it is kept separately from the follow
     * flag.
     */
    public int followStatus;
    public boolean follow;                  //  是否关注对方
    public String introduction = "";        //  个人介绍

    public String avatarDecorationUrl = ""; //头像装饰url
    public int partnerStatus = 0;           // 米搭档状态

    /**
     * uid, nickname, avatar, level and rice_donate are required and throw JSONException when
     * missing. user_type, follow_status and partner_status default to 0, and introduction defaults
     * to "".
     */
    public static UserProfile parse(JSONObject json) throws JSONException {
        UserProfile userProfile = new UserProfile();
        userProfile.uid = json.getString("uid");
        userProfile.nickname = json.getString("nickname");
        userProfile.avatarUrl = json.getString("avatar");
        userProfile.level = json.getInt("level");
        userProfile.riceDonate = json.getInt("rice_donate");               //  认捐
        userProfile.userType = json.optInt("user_type");
        userProfile.followStatus = json.optInt("follow_status");

        userProfile.introduction = json.optString("introduction");
        // A missing follow key counts as following. When the key is present, only 1 means true and
        // any other number means false.
        if (json.has("follow")) {
            int follow = json.getInt("follow");
            if (follow == 1) {
                userProfile.follow = true;
            } else {
                userProfile.follow = false;
            }
        } else {
            userProfile.follow = true;
        }
        // The hat image URL is taken only when both avatar_decoration and its hat_img_url key
        // exist; otherwise it stays "".
        if(json.has("avatar_decoration")){
            JSONObject avatar_decoration = json.getJSONObject("avatar_decoration");
            if(avatar_decoration.has("hat_img_url")){
                userProfile.avatarDecorationUrl = avatar_decoration.getString("hat_img_url");
            }
        }
        userProfile.partnerStatus = json.optInt("partner_status", 0);
        return userProfile;
    }

    /**
     * Parses elements in array order. Any element that is not an object or lacks a required key
     * throws, and the profiles parsed so far are discarded.
     */
    public static List<UserProfile> parseList(JSONArray json) throws JSONException {
        List<UserProfile> userProfiles = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonUser = json.getJSONObject(i);
            userProfiles.add(UserProfile.parse(jsonUser));
        }
        return userProfiles;
    }
}
