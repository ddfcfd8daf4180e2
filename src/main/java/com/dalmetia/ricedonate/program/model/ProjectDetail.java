/*
 * Builds the project detail page model from one JSON object, including donor, recipient, optional
 * initiator, purposes, handpicked comments and field descriptions. parse reads required keys with
 * getX, so a missing or mistyped key throws JSONException and no object is returned. Optional
 * sections are read only when their key is present, and otherwise the field defaults stay. Flags
 * such as finished, started, ended, favorite and hasInitiate are derived from numeric codes during
 * parsing. ProgramState keeps the detail currently shown and adjusts its shareCount in place.
 */
package com.dalmetia.ricedonate.program.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ProjectDetail
 * @Description: 项目详情页接口
 */
public class ProjectDetail {

    public int projectId;
    public String title = "";
    public String detailImgUrl = "";
    /**
     * parse never fills this field or extraText, so both keep their empty defaults unless set
     * elsewhere.
     */
    public String subtitle = "";
    public String summary = "";
    public String readmoreUrl = "";
    public String extraText = "";
    public String executeTitle = "";
    public String executeContent = "";
    public int joinMemberNum;
    /**
     * Not read from JSON; ProgramState.updateRank moves it up or down by one on favorite changes.
     */
    public int shareCount;
    public int riceDonate;
    public int riceTotal;
    /**
     * Filled with optInt, so it is 0 when deadline_second is absent.
     */
    public int deadlineSeconds = 0;
    /**
     * Not set by parse.
     */
    public long lastUpdated = 0;
    public int progress;
    public boolean favorite = false;
    /**
     * Always set by parse, because the share object is required.
     */
    public ShareInfo shareInfo = null;

    // 捐赠者信息
    public String donorId;
    public String donorTitle;
    public String donorAvatar;
    public String donorSummary;
    public int donorType;
    public int donorGroup;
    /**
     * Read with optString, so it is empty rather than null when intro_url is absent.
     */
    public String donorIntroUrl;

    // 收助者信息
    public String recipientId;
    public String recipientUid;
    public String recipientTitle;
    public String recipientAvatar;
    public String recipientSummary;
    public int recipientProjectNum;
    /**
     * Boxed, but parse always sets it from the required score value.
     */
    public Double recipientScore;
    public int recipientType;

    /**
     * The -1 default only survives on objects not built by parse, since operation_tag is required.
     */
    public int operationTag = -1;

    // 主动发起人信息
    public String initiateId;
    public String initiateUid;
    public String initiateTitle = "";
    public String initiateAvatar;
    public String initiateSummary;
    public String initiateDetailUrl;
    public int initiateType;
    public int initiateGroup;

    /**
     * The default of 1 is always overwritten by parse from the required project_status.
     */
    public int projectStatus = 1; // 项目状态 0:已完成
    public boolean finished = false; // 是否已完成
    public int onekeyProject = 0; // 是否能一键捐赠
    
    /**
     * Set from time_progress: 1 sets started and 2 sets ended. Any other value, or a missing key,
     * leaves both false, and the two are never both true.
     */
    public boolean started = false;
    public boolean ended = false;
    
    /**
     * True only when the JSON carries an initiate object; the initiate* fields are meaningful only
     * then.
     */
    public boolean hasInitiate = false;
    // 项目专属活动
    public ProgramBanner activity = new ProgramBanner();

    public List<PurposeItem> purposes = new ArrayList<ProjectDetail.PurposeItem>();
    /**
     * Starts empty and is replaced wholesale by the list from Comment.fromJsonArray when
     * comment_handpick is present.
     */
    public List<com.dalmetia.ricedonate.program.comment2.Comment> handpickComments = new ArrayList<com.dalmetia.ricedonate.program.comment2.Comment>();
    public int handpickCount = 0;
    
    public String siteTagName = "";
    
    public List<FieldItem> fieldsDesc = new ArrayList<FieldItem>();

    /**
     * A purpose line: name is required and amount is optional, becoming empty when absent.
     */
    public static class PurposeItem {
        public String name = "";
        public String amount = "";

        public static PurposeItem parse(JSONObject obj) throws JSONException {
            PurposeItem item = new PurposeItem();
            item.name = obj.getString("name");
            item.amount = obj.optString("amount");
            return item;
        }
    }
    
    /**
     * Only fieldId and fieldTitle come from JSON; weight, extra, start and end remain 0 after
     * parse.
     */
    public static class FieldItem {
        public int fieldId = 0;
        public String fieldTitle = "";
        public int fieldWeight = 0;
        public int fieldExtra = 0;
        // Where the field's title starts and ends in the detail page's field line.
        public int start = 0;
        public int end = 0;

        public static FieldItem parse(JSONObject obj) throws JSONException {
            FieldItem item = new FieldItem();
            item.fieldId = obj.getInt("field_id");
            item.fieldTitle = obj.getString("field_title");
            return item;
        }
    }

    public static ProjectDetail parse(JSONObject obj) throws JSONException {
        ProjectDetail item = new ProjectDetail();

        item.projectId = obj.getInt("project_id");
        item.title = obj.getString("title");
        item.detailImgUrl = obj.getString("detail_img_url");
        item.summary = obj.getString("summary");
        item.riceDonate = obj.getInt("rice_donate");
        item.riceTotal = obj.getInt("rice_total");
        item.progress = obj.getInt("progress");
        item.joinMemberNum = obj.getInt("join_member_num");

        // The donor id is read as an int and turned into a string, so 42 becomes "42". recipientId
        // is handled the same way.
        JSONObject donorObj = obj.getJSONObject("donor");
        item.donorId = donorObj.getInt("id") + "";
        item.donorTitle = donorObj.getString("title");
        item.donorAvatar = donorObj.getString("avatar");
        item.donorSummary = donorObj.getString("summary");
        item.donorType = donorObj.getInt("type");
        item.donorGroup = donorObj.getInt("group");
        item.donorIntroUrl = donorObj.optString("intro_url");  // 可选

        JSONObject recipientObj = obj.getJSONObject("recipient");
        item.recipientId = recipientObj.getInt("id") + "";
        item.recipientUid = recipientObj.getString("uid");
        item.recipientTitle = recipientObj.getString("title");
        item.recipientAvatar = recipientObj.getString("avatar");
        item.recipientSummary = recipientObj.getString("summary");
        item.recipientProjectNum = recipientObj.getInt("project_num");
        item.recipientScore = recipientObj.getDouble("score");
        item.recipientType = recipientObj.getInt("type");

        // Only a status of 0 sets finished; every other value leaves it false.
        item.projectStatus = obj.getInt("project_status");
        if (item.projectStatus == 0) {
            item.finished = true;
        } else {
            item.finished = false;
        }
        
        int timeStatus = obj.optInt("time_progress", 0);
        if (timeStatus == 1) {
            item.started = true;
        }
        if (timeStatus== 2) {
            item.ended = true;
        }
        

        item.readmoreUrl = obj.getString("readmore_url");

        // share
        JSONObject shareObj = obj.getJSONObject("share");
        item.shareInfo = ShareInfo.parse(shareObj);

        // fav
        int fav = obj.optInt("fav", 0);
        if (fav == 1) {
            item.favorite = true;
        } else {
            item.favorite = false;
        }

        item.deadlineSeconds = obj.optInt("deadline_second");

        // Both title and content are optional inside execute_desc, so either can be empty while
        // the other is set.
        if (obj.has("execute_desc")) {
            item.executeTitle = obj.getJSONObject("execute_desc").optString("title");
            item.executeContent = obj.getJSONObject("execute_desc").optString("content");
        }

        item.onekeyProject = obj.getInt("onekey_project");

        if (obj.has("activity")) {
            JSONObject jsonObj = obj.getJSONObject("activity");
            // Called on the default ProgramBanner already held in activity; its return value is
            // not kept.
            item.activity.parse(jsonObj);
        }

        // Purposes are appended in array order. A bad element throws and aborts the whole parse.
        if (obj.has("purposes")) {
            JSONArray itemsArray = obj.getJSONArray("purposes");
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject jsonObj = itemsArray.getJSONObject(i);
                PurposeItem ti = PurposeItem.parse(jsonObj);
                item.purposes.add(ti);
            }
        }

        // Unlike the donor and recipient ids, the initiator id is read as a string. uid and
        // detail_url are optional here.
        if (obj.has("initiate")) {
            JSONObject initiateObj = obj.getJSONObject("initiate");
            
            item.hasInitiate = true;
            item.initiateTitle = initiateObj.getString("title");
            item.initiateId = initiateObj.getString("id");
            item.initiateUid = initiateObj.optString("uid");
            item.initiateSummary = initiateObj.getString("summary");
            item.initiateAvatar = initiateObj.getString("avatar");
            item.initiateDetailUrl = initiateObj.optString("detail_url");
            item.initiateType = initiateObj.getInt("type");
            item.initiateGroup = initiateObj.getInt("group");
        }

        // Inside comment_handpick both rs and count are required; a missing one fails the whole
        // detail parse.
        if (obj.has("comment_handpick")) {
            JSONObject sObj=obj.getJSONObject("comment_handpick");
            JSONArray itemsArray = sObj.getJSONArray("rs");
            item.handpickCount=obj.getJSONObject("comment_handpick").getInt("count");
            item.handpickComments=com.dalmetia.ricedonate.program.comment2.Comment.fromJsonArray(itemsArray);
        }
        
        item.siteTagName = obj.optString("site_tag_name");
        // Field descriptions keep the array order; see FieldItem for which values are filled.
        if (obj.has("fields_desc")) {
            JSONArray array = obj.getJSONArray("fields_desc");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObj = array.getJSONObject(i);
                FieldItem fi = FieldItem.parse(jsonObj);
                item.fieldsDesc.add(fi);
            }
        }
        
        // Read last, so a missing operation_tag fails only after every other key has been parsed.
        item.operationTag = obj.getInt("operation_tag");
        return item;
    }


}
