/*
 * Models one dynamic feed message and converts it between JSON and fields, with nested Image and
 * Pictures types for each picture's three sizes. fromJson builds one message, reading most fields
 * with opt defaults but throwing on malformed user, pics or page_info parts, and fromJsonArray
 * collects many. logDynamics turns messages back into JSON through toJson and saves the array as a
 * string in preferences, while logQuery saves three query values there.
 */
package com.dalmetia.ricedonate.message.entity;

import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicMessage {
    public String userId;
    public String userAvatar;
    public String userNickname;
    public int userType;
    public String text;
    public int likeFlag;
    public int likeCount;
    /**
     * Starts empty; fromJson appends one entry per element of pics, and toJson writes pics only
     * when this is non-empty.
     */
    public List<Pictures> pictures = new ArrayList<Pictures>();
    public long createTime;
    public int module = 0;
    public int id;
    public int projectId = 0;
    public int bannerId = 0;
    public boolean liked = false;
    /**
     * Set by fromJson only when page_info is present; toJson writes page_info only when it is
     * true, so the block round-trips.
     */
    public boolean hasPage = false;
    public String pageTitle;
    public String pageImageUrl;
    public String pageUrl = "";
    /**
     * Defaults to an empty ShareInfo, kept when neither page_info nor the top level has a share.
     */
    public ShareInfo share = new ShareInfo();
    public boolean pinned = false;
    public boolean hidden = false;
    public int perform = 0;
    public int isBeauty = 0;
    public String title = "";
    public int projectDynamicId;
    /** New items under this dynamic not seen yet (the app's unread-count key, new_msg_num). */
    public int unreadCount = 0;

    /**
     * Raw pics array kept from fromJson; it is private and used only while parsing.
     */
    private JSONArray picsArray;

    public static class Image implements Serializable {
        public int width;
        public int height;
        public String url;

        /**
         * Missing keys leave width and height at 0 and url empty, as optInt and optString default
         * to those.
         */
        public static Image fromJson(JSONObject o) {
            Image i = new Image();
            i.width = o.optInt("width");
            i.height = o.optInt("height");
            i.url = o.optString("url");
            return i;
        }

        /**
         * A JSONException from put is logged and the partly filled object is still returned.
         */
        public static JSONObject toJson(Image image) {
            JSONObject imageJson = new JSONObject();
            try{
                imageJson.put("width", image.width);
                imageJson.put("height", image.height);
                imageJson.put("url", image.url);
            } catch (JSONException e) {
                DebugLog.logError(e.getMessage());
            }
            return imageJson;
        }

    }

    public static class Pictures implements Serializable {
        public Image original = new Image();
        public Image thumbnail = new Image();
        public Image large = new Image();

        public static Pictures fromJson(JSONObject o) {
            Pictures p = new Pictures();
            if(o.optJSONObject("original") != null) {
                // optJSONObject is null for a JSON null or a non-object value, and then the empty
                // Image is kept.
                p.original = Image.fromJson(o.optJSONObject("original"));
            }
            if(o.optJSONObject("thumbnail") != null) {
                p.thumbnail = Image.fromJson(o.optJSONObject("thumbnail"));
            }
            if(o.optJSONObject("large") != null) {
                p.large = Image.fromJson(o.optJSONObject("large"));
            }
            return p;
        }

        /**
         * Writes all three sizes, even ones still holding an empty default Image.
         */
        public static JSONObject toJson(Pictures picture) {
            JSONObject pJson = new JSONObject();
            try{
                pJson.put("original", Image.toJson(picture.original));
                pJson.put("thumbnail", Image.toJson(picture.thumbnail));
                pJson.put("large", Image.toJson(picture.large));
            } catch (JSONException e) {
                DebugLog.logError(e.getMessage());
            }
            return pJson;
        }


    }

    /**
     * Writes the fields that fromJson reads back, with user details nested under user; project_id,
     * banner_id, new_msg_num and share are not written, so a message read back from this JSON has
     * those at their defaults. Any exception makes it return null.
     */
    private static JSONObject toJson(DynamicMessage dynamic) {
        JSONObject messageJson = new JSONObject();
        try {
            messageJson.put("text", dynamic.text);
            messageJson.put("is_like", dynamic.likeFlag);
            messageJson.put("like_num", dynamic.likeCount);
            messageJson.put("create_time", dynamic.createTime);
            messageJson.put("module", dynamic.module);
            messageJson.put("project_dynamic_id", dynamic.projectDynamicId);
            messageJson.put("id", dynamic.id);

            JSONObject user = new JSONObject();
            user.put("uid", dynamic.userId);
            user.put("avatar", dynamic.userAvatar);
            user.put("nickname", dynamic.userNickname);
            user.put("user_type", dynamic.userType);
            messageJson.put("user", user);
            messageJson.put("is_beauty", dynamic.isBeauty);
            messageJson.put("perform", dynamic.perform);
            messageJson.put("title", dynamic.title);

            if(dynamic.hasPage) {
                JSONObject pageInfoJson = new JSONObject();
                pageInfoJson.put("title", dynamic.pageTitle);
                pageInfoJson.put("img_url", dynamic.pageImageUrl);
                pageInfoJson.put("url", dynamic.pageUrl);
                messageJson.put("page_info", pageInfoJson);
            }

            if (dynamic.pictures.size() != 0){
                JSONArray picturesJson = new JSONArray();
                for (int i = 0; i < dynamic.pictures.size(); i++) {
                    picturesJson.put(Pictures.toJson(dynamic.pictures.get(i)));
                }
                messageJson.put("pics", picturesJson);
            }

        } catch (Exception e) {
            messageJson = null;
            DebugLog.logError(e.getMessage());
        }
        return messageJson;
    }

    /**
     * Scalar fields use opt getters, so an absent key gives 0 or an empty string; a JSONException
     * is thrown when user, pics or page_info is present but not the expected type, when a pics
     * element is not an object, or when page_info lacks title or img_url.
     */
    public static DynamicMessage fromJson(JSONObject dataJson) throws JSONException {
        DynamicMessage dynamic = new DynamicMessage();

        dynamic.text = dataJson.optString("text");
        dynamic.likeFlag = dataJson.optInt("is_like");
        dynamic.likeCount = dataJson.optInt("like_num");
        dynamic.createTime = dataJson.optLong("create_time");
        dynamic.module = dataJson.optInt("module");
        dynamic.projectDynamicId = dataJson.optInt("project_dynamic_id");
        dynamic.unreadCount = dataJson.optInt("new_msg_num");
        dynamic.perform = dataJson.optInt("perform");
        dynamic.isBeauty = dataJson.optInt("is_beauty");
        dynamic.title = dataJson.optString("title");

        // has is true for any value under the key, so a user key holding a non-object makes
        // getJSONObject throw.
        if(dataJson.has("user")) {
            dynamic.userId = dataJson.getJSONObject("user").optString("uid");
            dynamic.userAvatar = dataJson.getJSONObject("user").optString("avatar");
            dynamic.userNickname = dataJson.getJSONObject("user").optString("nickname");
            dynamic.userType = dataJson.getJSONObject("user").optInt("user_type");
        }

        if(dataJson.has("pics")) {
            dynamic.picsArray = dataJson.getJSONArray("pics");
            for(int i=0; i<dynamic.picsArray.length(); i++) {
                Pictures pic = Pictures.fromJson(dynamic.picsArray.getJSONObject(i));
                dynamic.pictures.add(pic);
            }
        }

        dynamic.id = dataJson.optInt("id");
        dynamic.projectId = dataJson.optInt("project_id");
        dynamic.bannerId = dataJson.optInt("banner_id");

        // The url key is optional and defaults to an empty string, unlike title and img_url.
        if(dataJson.has("page_info")) {
            dynamic.hasPage = true;
            dynamic.pageTitle = dataJson.getJSONObject("page_info").getString("title");
            dynamic.pageImageUrl = dataJson.getJSONObject("page_info").getString("img_url");
            dynamic.pageUrl = dataJson.getJSONObject("page_info").optString("url");

            if (dataJson.getJSONObject("page_info").has("share")) {
                dynamic.share = ShareInfo.parse(dataJson.getJSONObject("page_info").getJSONObject("share"));
            }
        }

        // Parsed after page_info, so a top-level share overwrites one taken from page_info.
        if (dataJson.has("share")) {
            dynamic.share = ShareInfo.parse(dataJson.getJSONObject("share"));
        }

        return dynamic;
    }

    /**
     * An exception stops the loop at the failing element; messages parsed before it are returned
     * and the rest dropped, so with three elements and a bad second one the list holds one.
     */
    public static List<DynamicMessage> fromJsonArray(JSONArray dataJsonArray) {
        List<DynamicMessage> dynamics = new ArrayList<DynamicMessage>();
        try {
            for(int i=0; i<dataJsonArray.length(); i++) {
                JSONObject dataJson = dataJsonArray.getJSONObject(i);
                DynamicMessage dynamic = DynamicMessage.fromJson(dataJson);
                dynamics.add(dynamic);
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
        return dynamics;
    }

    /**
     * Stores the three arguments under the message preference group as executing, beauty_label and
     * query_time.
     */
    public static void logQuery(int executed, String label, int serverTime) {
        PrefsUtil.putInt2("message", "executing", executed);
        PrefsUtil.putString2("message", "beauty_label", label);
        PrefsUtil.putInt2("message", "query_time", serverTime);
    }

    /**
     * Each message is converted through toJson and the whole array is saved as its JSON string
     * under the message group's dynamic key; an empty list saves an empty array.
     */
    public static void logDynamics(List<DynamicMessage> dynamics) {
        JSONArray dynamicsJson = new JSONArray();
        try {
            for(int i=0; i<dynamics.size(); i++) {
                dynamicsJson.put(toJson(dynamics.get(i)));
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
        PrefsUtil.putString2("message", "dynamic", dynamicsJson+"");
    }

}
