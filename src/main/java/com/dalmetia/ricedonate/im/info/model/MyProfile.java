/*
 * Holds the signed-in user's profile counters and links, built from one JSON object by parse.
 */
package com.dalmetia.ricedonate.im.info.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile {
    public String uid;                              // User id
    public String nickname;                         // 昵称
    public String avatarUrl;                        // 头像
    public int level;                               // 等级
    public int followNum;                           // 关注数
    public int fansNum;                             // 粉丝数
    public int orgNum;                              // 组织数
    public String msg;                              // 消息
    public int favProjectNum;                       // 收藏项目
    public int donateProjectNum;                    // 认捐项目
    public int userType;                            // 用户类型

    public int activateRice = 200;                  // 激活米有效期
    public String levelExplainUrl = "";             // 等级描述url地址


    public String benefitMsg = "";                  // 最新福利消息
    public int benefitTimestamp = 0;                // 最新福利的时间戳
    public String benefitUrl = "";                  // 最新福利的页面地址

    public String riceFlowTip = "";                 // 米流量tip

    /**
     * Keys read with get* are required and throw JSONException when missing or of the wrong type:
     * uid, nickname, avatar, level, follow_num, fans_num, org_num, mymsg_arr.msg and
     * fav_project_num. The other keys are optional. Missing ints become 0 and missing strings "",
     * except activate_rice, which falls back to 200.
     */
    public static MyProfile parse(JSONObject json) throws JSONException {
        MyProfile myProfile = new MyProfile();
        myProfile.uid = json.getString("uid");
        myProfile.nickname = json.getString("nickname");
        myProfile.avatarUrl = json.getString("avatar");
        myProfile.level = json.getInt("level");
        myProfile.followNum = json.getInt("follow_num");
        myProfile.fansNum = json.getInt("fans_num");
        myProfile.orgNum = json.getInt("org_num");
        myProfile.msg =  json.getJSONObject("mymsg_arr").getString("msg");
        myProfile.favProjectNum = json.getInt("fav_project_num");
        myProfile.donateProjectNum = json.optInt("donate_project_num", 0);
        myProfile.userType = json.optInt("user_type");


        myProfile.activateRice = json.optInt("activate_rice", 200);
        myProfile.levelExplainUrl = json.optString("level_explain_url");
        myProfile.riceFlowTip = json.optString("rice_flow_tip");

        // Benefit fields are read only when benefit_info exists; otherwise they keep their field
        // defaults, "" and 0. Inside it, each of the three keys is optional.
        if(json.has("benefit_info")){
            myProfile.benefitMsg = json.getJSONObject("benefit_info").optString("benefit_msg");
            myProfile.benefitTimestamp = json.getJSONObject("benefit_info").optInt("benefit_timestamp");
            myProfile.benefitUrl = json.getJSONObject("benefit_info").optString("benefit_url");
        }
        return myProfile;
    }
}
