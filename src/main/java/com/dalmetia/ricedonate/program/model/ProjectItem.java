/*
 * Parses the donation item options of a project, each with an id, a name, a rice amount and two
 * images, singly or as a list. DonateSummary wraps a project's donated and total rice, the user's
 * own donation and such a list. Every item key is required, so a missing one throws JSONException.
 */
package com.dalmetia.ricedonate.program.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectItem {

    // 捐赠品种
    public int projectItemId;
    public String projectItemName;
    public int riceNum;
    public String itemImg;
    public String itemSelImg;

    public static ProjectItem parse(JSONObject obj) throws JSONException {
        ProjectItem item = new ProjectItem();

        item.projectItemId = obj.getInt("project_item_id");
        item.projectItemName = obj.getString("project_item_name");
        item.riceNum = obj.getInt("rice_num");
        item.itemImg = obj.getString("item_img");
        item.itemSelImg = obj.getString("item_sel_img");

        return item;
    }

    /**
     * Keeps array order. An empty array gives an empty list, and one malformed element fails the
     * whole call.
     */
    public static List<ProjectItem> parseList(JSONArray array) throws JSONException {
        List<ProjectItem> result = new ArrayList<ProjectItem>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);

            ProjectItem item = ProjectItem.parse(obj);
            result.add(item);
        }

        return result;
    }

    // 项目捐赠概况
    public static class DonateSummary {
        public int riceDonate;
        public int riceTotal;
        /**
         * Not set by parse; starts false.
         */
        public boolean selected = false;
        
        public int myDonateRice = 0;
        
        public List<ProjectItem> items;

        /**
         * rice_donate, rice_total and rs are required. my_donate_project_rice defaults to 0. An
         * empty rs array is rejected with a JSONException, so a returned summary always has at
         * least one item.
         */
        public static DonateSummary parse(JSONObject obj) throws JSONException {
            DonateSummary item = new DonateSummary();

            item.riceDonate = obj.getInt("rice_donate");
            item.riceTotal = obj.getInt("rice_total");
            
            item.myDonateRice = obj.optInt("my_donate_project_rice");

            JSONArray array = obj.getJSONArray("rs");
            item.items = ProjectItem.parseList(array);

            if (item.items.size() == 0)
                throw new JSONException("");
            
            return item;
        }
    }
}
