/*
 * Parses the user's remaining rice, two title strings, an activity text and the list of selectable
 * rice amounts. Every key is required, including rice_num and title in each list element, so a
 * missing one throws JSONException.
 */
package com.dalmetia.ricedonate.program.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: RiceInfo
 * @Description: 米数信息 及接口
 */
public class RiceInfo {

    public int riceRemain;
    public String freedomTitle;
    public String allriceTitle;
    public String userActivity = "";

    /**
     * Not set by parse; starts at -1.
     */
    public int selectedIndex = -1;

    public static class RiceItem {
        public int riceNum;
        public String title;
    }

    public List<RiceItem> riceList = new ArrayList<RiceItem>();

    public static RiceInfo parse(JSONObject obj) throws JSONException {
        RiceInfo item = new RiceInfo();

        item.riceRemain = obj.getInt("user_rice_remain");
        item.freedomTitle = obj.getString("freedom_title");
        item.allriceTitle = obj.getString("allrice_title");
        item.userActivity = obj.getString("user_activity");

        JSONArray riceArray = obj.getJSONArray("rice_list");
        // Each pass adds an empty RiceItem and then fills it through index i. This lines up
        // because the list starts empty and grows by exactly one per pass. Elements are cast to
        // JSONObject, so a non-object element throws ClassCastException.
        for (int i = 0; i < riceArray.length(); i++) {
            RiceItem ri = new RiceItem();
            item.riceList.add(ri);
            item.riceList.get(i).riceNum = ((JSONObject)riceArray.get(i)).getInt("rice_num");
            item.riceList.get(i).title = ((JSONObject)riceArray.get(i)).getString("title");
        }
        return item;
    }
}
