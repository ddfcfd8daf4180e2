/*
 * Parses one ranking entry: the project title, the user's avatar, nickname, rank and donated rice,
 * plus donor and recipient details. Required keys are read with getX and throw JSONException when
 * missing. the_about_item and share are parsed only when present, and the display, stick and card
 * values fall back to empty or 0. windows is kept as a raw JSONArray for the caller to read.
 */
package com.dalmetia.ricedonate.program.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankEntry {

    public String projectTitle = "";
    public int joinMemberNum = 0;
    public int theDonateRice = 0;
    public String avatar = "";
    public String nickname = "";
    public String aboutItemName = "";
    public String measureWord = "";
    public String aboutItemCount = "";
    public String statsParam = "";
    public int rank;
    public int shareAddRice = 0;
    public ShareInfo share;

    public int donorType;
    public int donorGroup;
    public int donorId = 0;
    public String donorTitle = "";
    public String donorIntroUrl;

    public int recipientId = 0;
    public String recipientTitle = "";
    public String recipientUid = "";
    public String donateShowContent = "";
    public int stickTop = 0;
    /**
     * The 100 default only survives on entries not built by parse, because parse replaces it with
     * optInt, which gives 0 when stick_rice is absent.
     */
    public int stickRice =100;

    public String cardImg = "";
    public String cardContent = "";
    public String cardUrl = "";

    /**
     * Left as the raw array; null when windows is absent or is not an array.
     */
    public JSONArray windows = null;

    public static RankEntry parse(JSONObject obj) throws JSONException {
        RankEntry item = new RankEntry();

        item.projectTitle = obj.getString("project_title");
        item.joinMemberNum = obj.getInt("join_member_num");
        item.theDonateRice = obj.getInt("the_donate_rice");
        item.avatar = obj.getString("avatar");
        item.nickname = obj.getString("nickname");
        item.rank = obj.getInt("rank");
        item.statsParam = obj.optString("stats_param");
        item.shareAddRice = obj.optInt("share_add_rice");

        // Name, measure word and count are each optional and become empty when missing.
        if (obj.has("the_about_item")) {
            JSONObject aboutItem = obj.optJSONObject("the_about_item");
            item.aboutItemName = aboutItem.optString("name");
            item.measureWord = aboutItem.optString("measure_word");
            item.aboutItemCount = aboutItem.optString("count");

        }

        // share stays null when the key is absent, so callers must check it before use.
        if (obj.has("share")) {
            JSONObject shareObj = obj.optJSONObject("share");
            item.share = ShareInfo.parse(shareObj);
        }

        // donor is required. Each line looks the object up again, and a missing id, title, type or
        // group throws. intro_url is optional.
        item.donorId = obj.getJSONObject("donor").getInt("id");
        item.donorTitle = obj.getJSONObject("donor").getString("title");
        item.donorType = obj.getJSONObject("donor").getInt("type");
        item.donorGroup = obj.getJSONObject("donor").getInt("group");
        item.donorIntroUrl = obj.getJSONObject("donor").optString("intro_url");

        // recipient is required, with id, title and uid all mandatory.
        item.recipientId = obj.getJSONObject("recipient").getInt("id");
        item.recipientTitle = obj.getJSONObject("recipient").getString("title");
        item.recipientUid = obj.getJSONObject("recipient").getString("uid");

        // The remaining display values are optional and fall back to empty strings or 0.
        item.donateShowContent = obj.optString("donate_show_content");
        item.stickTop = obj.optInt("stick_top");
        item.stickRice = obj.optInt("stick_rice");
        item.windows = obj.optJSONArray("windows");
        item.cardImg = obj.optString("card_img");
        item.cardContent = obj.optString("card_content");
        item.cardUrl = obj.optString("card_url");

        return item;
    }

}
