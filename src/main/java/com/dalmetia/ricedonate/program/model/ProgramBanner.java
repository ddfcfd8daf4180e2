/*
 * Fills a banner's display, click and share fields from a JSON object in place. Any exception
 * stops parsing at that point: fields read earlier keep their new values, and the rest keep what
 * they held before.
 */
package com.dalmetia.ricedonate.program.model;

import org.json.JSONObject;

public class ProgramBanner {
    public String coverImageUrl = "";
    public String clickUrl = "";
    public String shareTitle = "";
    public String shareSummary = "";
    public String shareImageUrl = "";
    public String shareUrl = "";
    public String weiboImageUrl = "";
    public String weiboSummary = "";
    public String title = "";
    public int id = 0;
    public String label = "";

    public void parse(JSONObject json) {
        try {
            coverImageUrl = json.optString("cover_img_url");
            clickUrl = json.optString("click_url");
            // id is the only required key here. If it is missing or not a number, the cover and
            // click url are already set, but the title, share fields and label are left untouched.
            id = json.getInt("id");
            if (json.has("title")) {
                title = json.optString("title");
            }
            if (json.has("share")) {
                JSONObject jo = json.optJSONObject("share");
                shareTitle = jo.optString("title");
                shareSummary = jo.optString("summary");
                shareImageUrl = jo.optString("img_url");
                shareUrl = jo.optString("url");
                weiboImageUrl = jo.optString("img_url_weibo");
                weiboSummary = jo.optString("weibo_summary");
            }
            label = json.optString("label");
        } catch (Exception exception) {
            // 解析失败时保留已解析的字段
        }
    }
}
