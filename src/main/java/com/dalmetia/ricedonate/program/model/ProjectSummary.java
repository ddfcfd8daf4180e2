/*
 * Parses the entries of related projects for the detail page, singly or as a list. Every key
 * except the two user counters is required, including a nested share object parsed by ShareInfo.
 * The special flag is derived from the type code.
 */
package com.dalmetia.ricedonate.program.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ProjectSummary
 * @Description: 相关项目概况 项目详情页接口
 */
public class ProjectSummary {

    public int projectId;
    public int type;
    public String coverImg;
    public String title;
    /**
     * Not read by parse; stays empty.
     */
    public String subtitle = "";
    public String readmoreUrl;
    public int showTime;
    public ShareInfo share;
    public boolean special;
    public int userDonate = 0;
    public int userScore = 0;

    public static ProjectSummary parse(JSONObject obj) throws JSONException {
        ProjectSummary item = new ProjectSummary();

        item.projectId = obj.getInt("project_id");

        item.type = obj.getInt("type");
        // Only type 11 sets special; any other value leaves it false.
        if (item.type == 11) {
            item.special = true;
        } else {
            item.special = false;
        }
        item.showTime = obj.getInt("show_time");
        item.coverImg = obj.getString("cover_img");
        item.title = obj.getString("title");
        item.readmoreUrl = obj.getString("readmore_url");

        // Both per-user counters are optional and default to 0.
        item.userDonate = obj.optInt("project_user_donate", 0);
        item.userScore = obj.optInt("project_user_score", 0);

        JSONObject shareObj = obj.getJSONObject("share");
        item.share = ShareInfo.parse(shareObj);

        return item;
    }

    /**
     * Keeps array order; one malformed element fails the whole list.
     */
    public static List<ProjectSummary> parseList(JSONArray array) throws JSONException {
        List<ProjectSummary> result = new ArrayList<ProjectSummary>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);

            ProjectSummary item = ProjectSummary.parse(obj);
            result.add(item);
        }

        return result;
    }

}
