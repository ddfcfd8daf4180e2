/*
 * Keeps a topic, links, share info and a recommendation list, parsed from JSON and cached in
 * preferences. Unlike FetchRiceBean, save stores the raw JSON string it is given rather than
 * serialising its own fields, so callers must pass text that parse can read. load then rebuilds
 * the bean from that text through parse.
 */
package com.dalmetia.ricedonate.main.model.fetchrice;

import android.content.Context;
import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.storage.PrefsStore;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeHoleBean {
	private static String saveKey = "save_fetchrice_tree_hole_bean";
	public String todayTopic;
	public int todayTopicId;
	public List<TreeHoleRecommend> recommendList;
	public String todayTopicUrl;
	public String mainUrl;
	public ShareInfo mainShare;
	public ShareInfo todayTopicShare;

	public TreeHoleBean() {
		todayTopic = "";
		todayTopicId = 0;
		recommendList = new ArrayList<TreeHoleRecommend>();
		todayTopicUrl = "";
		mainUrl = "";
		mainShare = new ShareInfo();
		todayTopicShare = new ShareInfo();
		// Three blank recommendations keep the list non-empty, like the placeholder rule in
		// TreeHoleRecommend.parseList.
		recommendList.add(new TreeHoleRecommend());
		recommendList.add(new TreeHoleRecommend());
		recommendList.add(new TreeHoleRecommend());
	}

	public static TreeHoleBean load(Context context) {
		PrefsStore ps = new PrefsStore(context);
		TreeHoleBean bean = new TreeHoleBean();
		try {
			String json = ps.getString(saveKey);
			// With no cache, a default bean with three placeholders is returned; if parsing
			// throws, the default made above is kept.
			if (json == null || "".equals(json)) {
				bean = new TreeHoleBean();
			} else {
				bean = TreeHoleBean.parse(new JSONObject(json));
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		return bean;
	}

	public static TreeHoleBean parse(JSONObject json) throws JSONException {
		TreeHoleBean bean = new TreeHoleBean();
		bean.todayTopic = json.optString("today_topic");
		bean.todayTopicId = json.optInt("today_topic_id");
		bean.recommendList = TreeHoleRecommend.parseList(json.optJSONArray("today_recommend"));
		bean.todayTopicUrl = json.optString("today_topic_url");
		bean.mainUrl = json.optString("main_url");
		// Each share is replaced only when its key exists; otherwise the constructor's empty
		// ShareInfo stays.
		if (json.has("main_share")) {
			bean.mainShare = ShareInfo.parse(json.getJSONObject("main_share"));
		}
		if (json.has("today_topic_share")) {
			bean.todayTopicShare = ShareInfo.parse(json.getJSONObject("today_topic_share"));
		}

		return bean;
	}

	/**
	 * Does not read this bean's fields; a null or empty string is ignored so an earlier cache
	 * survives.
	 */
	public void save(Context context, String json) {
		PrefsStore ps = new PrefsStore(context);
		if (!TextUtils.isEmpty(json)) {
			ps.putString(saveKey, json);
		}
	}
}
