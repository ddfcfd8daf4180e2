/*
 * Turns a leaderboard response into the current user's own standing from "my", plus the ranked
 * list, which RankUser parses. Only "my", its "rank" and "rank_list" are required; a missing one
 * throws JSONException.
 */
package com.dalmetia.ricedonate.other.rank;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankData {
    public int rank; //我的排名
    public String avatar;
    public String hatImgUrl = "";//头像装饰图
    public List<RankUser> rankList = null;
    public String rankAwardIntroUrl = "";//排行榜奖励说明页url
    public int donateRiceCount = 0; //捐米数
    public String nickname;

    public static RankData fromJson(JSONObject json) throws JSONException {
        RankData rankData = new RankData();
        JSONObject my = json.getJSONObject("my");
        rankData.rank = my.getInt("rank");
        // optString and optInt return defaults instead of throwing, so these keys may be absent.
        rankData.avatar = my.optString("avatar");
        rankData.donateRiceCount = my.optInt("donate_rice");
        rankData.nickname = my.optString("nickname");

        JSONArray jsonArray = json.getJSONArray("rank_list");
        rankData.rankList = RankUser.fromJsonArray(jsonArray);

        // hatImgUrl keeps its "" default unless both the decoration object and its hat_img_url key
        // are present.
        if (my.has("avatar_decoration")) {
            JSONObject avatar_decoration = my.getJSONObject("avatar_decoration");
            if (avatar_decoration.has("hat_img_url")) {
                rankData.hatImgUrl = avatar_decoration.getString("hat_img_url");
            }
        }

        if (json.has("rank_award_intro_url")) {
            rankData.rankAwardIntroUrl = json.getString("rank_award_intro_url");
        }

        return rankData;
    }
}
