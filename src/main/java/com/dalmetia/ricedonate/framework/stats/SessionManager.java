/*
 * Uploads a statistics string for the current user and keeps it in ConfigStore until the server
 * accepts it. resumeUpload lifts the pause and either retries stored content or restores the
 * upload counter. uploadStats saves the content first, then sends it with the user id, a persisted
 * guid and the counter. A success reply whose error field is 0 bumps and saves the counter and
 * clears the stored content, so a failed or rejected upload leaves the content for the next
 * resumeUpload.
 */
package com.dalmetia.ricedonate.framework.stats;

import android.text.TextUtils;
import android.util.Log;

import com.dalmetia.ricedonate.framework.storage.ConfigStore;
import com.dalmetia.ricedonate.framework.storage.codec.GuidEncoder;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

public class SessionManager {

    private String userId;

    private List<Object> pendingStats = new ArrayList<>();

    private int uploadCount = 1; //统计上传的次数，从1开始计数。

    private boolean paused = true;

    private static class Holder {
        /**
         * The JVM initializes Holder once, on the first getInstance call, so only one instance is
         * created and only when first needed.
         */
        static final SessionManager instance = new SessionManager();
    }

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return Holder.instance;
    }

    private void uploadStats(String content) {
        // Nothing is sent or stored while paused, before a user id is set, or for empty content.
        // paused starts true, so resumeUpload must run before any upload.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(userId) || paused) return;

        // Saving before the request means the content is still stored if the upload fails.
        ConfigStore.getInstance().putString("first_activate_statistic_content", content);
        pendingStats = new ArrayList<Object>();

        HashMap<String, String> params = new HashMap<String, String>();

        String uid = userId;
        String stats = content;
        //获取或生成上传用的guid
        String guid = ConfigStore.getInstance().getString("data_upload_guid");
        // The guid is created once and reused for every later upload.
        if (TextUtils.isEmpty(guid)) {
            guid = GuidEncoder.encode(UUID.randomUUID().toString());
            ConfigStore.getInstance().putString("data_upload_guid", guid);
        }

        params.put("uid", uid);
        params.put("stats", stats);
        params.put("guid", guid);
        params.put("number", "" + uploadCount);

        ApiClient.getInstance().sendRequest(1701, params,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.i("tracker", "Track Statistics upload Fail");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.i("tracker", "Track Statistics upload Success");

                        try {
                            // A reply without an integer error field throws here and is swallowed,
                            // which leaves the counter and the stored content unchanged.
                            int error = response.getInt("error");
                            if (error == 0) {
                                SessionManager.this.uploadCount++;
                                ConfigStore.getInstance().putString("data_upload_times", "" + SessionManager.this.uploadCount);
                                ConfigStore.getInstance().putString("first_activate_statistic_content", "");
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * (重新)开始上传存储的数据
     */
    public void resumeUpload() {
        paused = false;
        String statisticStr = ConfigStore.getInstance().getString("first_activate_statistic_content");
        if (!TextUtils.isEmpty(statisticStr)) {
            uploadStats(statisticStr);
        } else {
            String uploadCntStr = ConfigStore.getInstance().getString("data_upload_times");
            if (!TextUtils.isEmpty(uploadCntStr)) {
                // The success handler saves the counter as a decimal string, so it parses back to
                // the last value. Without a saved value the counter keeps its current value, which
                // is 1 on a fresh instance.
                uploadCount = Integer.valueOf(uploadCntStr);
            }
            String alreadyUploadMark = ConfigStore.getInstance().getString("already_upload_mark");
            if (TextUtils.isEmpty(alreadyUploadMark)) {
                ConfigStore.getInstance().putString("already_upload_mark", "1");
            }

        }
    }

}
