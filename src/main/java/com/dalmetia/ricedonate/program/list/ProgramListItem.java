/*
 * Decodes program list JSON into ProgramListItem objects. Each entry's integer style decides which
 * of project, exhibition or banner is parsed from its data object, and the other two stay null.
 * Styles other than 1, 3 and 4 give an item with all three null. Required keys are read with
 * getInt or getString, which throw JSONException when a key is absent, so one malformed entry
 * makes parseList fail as a whole; deadline_second and site_tag_name are optional.
 */
package com.dalmetia.ricedonate.program.list;

import com.dalmetia.ricedonate.program.model.ShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramListItem {
    /**
     * parse overwrites this default, and OngoingListAdapter uses the value as the row's view type.
     */
    public int style = 0;
    
    public ProjectData project = null;
    public ExhibitionList exhibition = null;
    public BannerData banner = null;
    
    /**
     * Requires style, and for styles 1, 3 and 4 a data object. For any other style, data is not
     * read and may be absent.
     */
    public static ProgramListItem parse(JSONObject object) throws JSONException {
        ProgramListItem item = new ProgramListItem();
        item.style = object.getInt("style");
        switch(item.style) {
            case 1: {
                item.project = ProjectData.parse(object.getJSONObject("data"));
                break;
            }
            case 3: {
                item.exhibition = ExhibitionList.fromJson(object.getJSONObject("data"));
                break;
            }
            case 4: {
                item.banner = BannerData.parse(object.getJSONObject("data"));
            }
        }
        return item;
    }
    
    /**
     * Keeps the array order, which OngoingListAdapter relies on for positions and for checking the
     * next row's style.
     */
    public static List<ProgramListItem> parseList(JSONArray array) throws JSONException {
        List<ProgramListItem> result = new ArrayList<ProgramListItem>();
        for (int i = 0; i < array.length(); i++) {
            result.add(parse(array.getJSONObject(i)));
        }
        return result;
    }
    
    public static class ProjectData {
        public int projectId;
        public String coverImg;
        public String title;
        public int riceDonate;
        public int riceTotal;
        public int progress;
        public int status;
        public int deadlineSecond;
        public String siteTagName;
        public int myDonateRice;
        /**
         * parse replaces this -1 with the required operation_tag value, so the default matters
         * only for objects built without parse.
         */
        public int operationTag = -1;
        
        public static ProjectData parse(JSONObject object) throws JSONException {
            ProjectData project = new ProjectData();
            project.projectId = object.getInt("project_id");
            project.coverImg = object.getString("cover_img");
            project.title = object.getString("title");
            project.riceDonate = object.getInt("rice_donate");
            project.riceTotal = object.getInt("rice_total");
            project.progress = object.getInt("progress");
            project.status = object.getInt("status");
            // optInt yields 0 when the key is missing, which OngoingListAdapter shows as 1 小时
            // (0/3600 + 1). optString below yields "" for a missing site tag.
            project.deadlineSecond = object.optInt("deadline_second");
            project.siteTagName = object.optString("site_tag_name");
            project.myDonateRice = object.getInt("my_donate_project_rice");
            project.operationTag = object.getInt("operation_tag");
            return project;
        }
        
    }
    
    public static class BannerData {
        public int id;
        public String coverUrl;
        public String clickUrl;
        public String title;
        public String articleTitle;
        public String articleDesc;
        public String author;
        public ShareInfo share;
        public int columnId;
        
        /**
         * Every field is required, including a nested share object that is handed to
         * ShareInfo.parse.
         */
        public static BannerData parse(JSONObject object) throws JSONException {
            BannerData data = new BannerData();
            data.id = object.getInt("id");
            data.coverUrl = object.getString("cover_img_url");
            data.clickUrl = object.getString("click_url");
            data.title = object.getString("title");
            data.articleTitle = object.getString("article_title");
            data.articleDesc = object.getString("article_desc");
            data.author = object.getString("author");
            data.share = ShareInfo.parse(object.getJSONObject("share"));
            data.columnId = object.getInt("column_id");
            return data;
        }
        
        public static List<BannerData> parseList(JSONArray array) throws JSONException {
            List<BannerData> result = new ArrayList<BannerData>();
            for (int i = 0; i < array.length(); i++) {
                result.add(parse(array.getJSONObject(i)));
            }
            return result;
        }
    }
}
