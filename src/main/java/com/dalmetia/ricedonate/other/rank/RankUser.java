/*
 * Builds one leaderboard entry per JSON object, and fromJsonArray maps each array element through
 * fromJson in index order. Every key except user_type and avatar_decoration is required, so one
 * bad entry throws JSONException and fails the whole list.
 */
package com.dalmetia.ricedonate.other.rank;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankUser {
    public String uid;
    public String nickname;
    public String avatar;
    public int userLevel;//用户等级
    public int donateRice;//捐米数
    public int rank;//排名
    public String hatImgUrl;//头像装饰图
    /**
     * fromJson overwrites this through optInt, which still yields 0 when user_type is missing.
     */
    public int userType = 0;

    public static RankUser fromJson(JSONObject json) throws JSONException {
        RankUser rankUser = new RankUser();
        rankUser.uid = json.getString("uid");
        rankUser.nickname = json.getString("nickname");
        rankUser.avatar = json.getString("avatar");
        rankUser.userLevel = json.getInt("user_level");
        rankUser.donateRice = json.getInt("donate_rice");
        rankUser.rank = json.getInt("rank");
        rankUser.userType = json.optInt("user_type");

        // Unlike RankData, hatImgUrl stays null here when no decoration is sent.
        if (json.has("avatar_decoration")) {
            JSONObject avatar_decoration = json.getJSONObject("avatar_decoration");
            if (avatar_decoration.has("hat_img_url")) {
                rankUser.hatImgUrl = avatar_decoration.getString("hat_img_url");
            }
        }
        return rankUser;
    }

    public static List<RankUser> fromJsonArray(JSONArray jsonArray) throws JSONException {
        List<RankUser> rankUserList = new ArrayList<>();
        // An empty array yields an empty list; a non-object element throws.
        for(int i=0; i<jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            rankUserList.add(fromJson(obj));
        }
        return rankUserList;
    }
}
