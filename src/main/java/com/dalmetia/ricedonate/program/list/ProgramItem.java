/*
 * Holds one donation project's display data, parsed from a JSON object. fromJson reads some keys
 * with getInt or getString, which throw JSONException when the key is missing or has the wrong
 * type. It reads the other keys behind has checks or opt calls, so those fields keep their initial
 * values when their keys are absent. listFromJson passes each array element through fromJson in
 * order.
 */
package com.dalmetia.ricedonate.program.list;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramItem {
    public int projectId;
    public int status; // int 项目状态
    public String title = "";
    public String coverImageUrl = "";
    public int progress; // int 当前捐赠进度,取值范围0-100
    public int joinMemberNum; // int 参与人数
    public int riceDonate; // int 大米捐赠粒数
    public int riceTotal; // int 大米总粒数
    /**
     * The -1 default never survives fromJson, because operation_tag is read with getInt and a
     * missing key throws instead.
     */
    public int operationTag = -1; // int 运营标签
    public int deadlineSecond = 0; // int 项目期限（秒）
    public String donorTitle = "";
    public boolean timeProgressDone = false;
    public int fav = 0;
    public String operationTagName = "";
    public String siteTagName = "";
    public int myDonateRice = 0;
    public String friendAlso;
    public int reserved;
    public String summary;

    public static ProgramItem fromJson(JSONObject obj) throws JSONException {
        ProgramItem item = new ProgramItem();
        item.projectId = obj.getInt("project_id");
        item.status = obj.getInt("status");
        item.title = obj.getString("title");
        item.coverImageUrl = obj.getString("cover_img_url");
        item.progress = obj.getInt("progress");
        item.joinMemberNum = obj.getInt("join_member_num");
        item.riceDonate = obj.getInt("rice_donate");
        item.riceTotal = obj.getInt("rice_total");
        item.operationTag = obj.getInt("operation_tag");
        if (obj.has("deadline_second")) {
            item.deadlineSecond = obj.getInt("deadline_second");
        }
        if (obj.has("donor")) {
            item.donorTitle = obj.getJSONObject("donor").optString("title");
        }
        // Only the value 2 marks time progress as done; an absent key reads as 0, and any other
        // value leaves the flag false.
        if (obj.optInt("time_progress", 0) == 2) {
            item.timeProgressDone = true;
        }
        item.fav = obj.optInt("fav");
        if (obj.has("operation_tag_name")) {
            item.operationTagName = obj.optString("operation_tag_name");
        }
        if (obj.has("site_tag_name")) {
            item.siteTagName = obj.optString("site_tag_name");
        }
        if (obj.has("my_donate_project_rice")) {
            item.myDonateRice = obj.optInt("my_donate_project_rice");
        }
        // optString gives an empty string for an absent key, so after fromJson these two fields
        // are not null, which the adapter's equals checks on friendAlso rely on.
        item.summary = obj.optString("short_summary");
        item.friendAlso = obj.optString("friend_also");
        return item;
    }

    /**
     * One bad element throws out of the loop, so the caller gets no list at all rather than a
     * partial one.
     */
    public static List<ProgramItem> listFromJson(JSONArray array) throws JSONException {
        List<ProgramItem> list = new ArrayList<ProgramItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            list.add(fromJson(obj));
        }
        return list;
    }
}
