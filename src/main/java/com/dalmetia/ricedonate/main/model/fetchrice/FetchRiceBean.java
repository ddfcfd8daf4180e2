/*
 * Holds a set of integer counters read from a JSON object and cached as a JSON string in
 * preferences. parse reads the keys, toJson writes the same keys back, and load and save
 * round-trip the cached copy through PrefsStore under one fixed key. A bean that is saved and then
 * loaded comes back with the same values.
 */
package com.dalmetia.ricedonate.main.model.fetchrice;

import android.content.Context;
import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.storage.PrefsStore;
import com.dalmetia.ricedonate.util.DebugLog;

import org.json.JSONObject;

public class FetchRiceBean {
	/**
	 * The single preferences key shared by load and save; changing it orphans any copy already
	 * cached.
	 */
	private static String saveKey = "save_fetchrice_bean";
	public int getupConsDays;
	public int walkGoalConsDays;
	public int walkProtect;
	public int getupProtect;
	public int partnerRiceTotal;
	public int partnerPeopleTotal;
	public int userRiceRemain;
	public int dailyToday;
	public int getupToday;
	public int walkToday;

	public FetchRiceBean() {
		getupConsDays = 0;
		walkGoalConsDays = 0;
		walkProtect = 0;
		getupProtect = 0;
		partnerRiceTotal = 0;
		partnerPeopleTotal = 0;
		userRiceRemain = 0;
		dailyToday = 0;
		getupToday = 0;
		walkToday = 0;
	}

	/**
	 * Each missing or unparseable key becomes 0 via optInt, so a partial object still gives a
	 * complete bean.
	 */
	public static FetchRiceBean parse(JSONObject json) {
		FetchRiceBean bean = new FetchRiceBean();
		bean.getupConsDays = json.optInt("getup_consday");
		bean.getupProtect = json.optInt("getup_protect");
		bean.walkGoalConsDays = json.optInt("walk_goal_consday");
		bean.walkProtect = json.optInt("walk_protect");
		bean.partnerPeopleTotal = json.optInt("partner_people_total");
		bean.partnerRiceTotal = json.optInt("partner_getrice_total");
		bean.userRiceRemain = json.optInt("user_rice_remain");
		bean.getupToday = json.optInt("getup_today");
		bean.dailyToday = json.optInt("daily_today");
		bean.walkToday = json.optInt("walk_today");
		return bean;
	}

	/**
	 * Uses the same keys as parse so load can read back what save writes; returns null if a put
	 * fails.
	 */
	private String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("getup_consday", getupConsDays);
			json.put("getup_protect", getupProtect);
			json.put("walk_goal_consday", walkGoalConsDays);
			json.put("walk_protect", walkProtect);
			json.put("partner_people_total", partnerPeopleTotal);
			json.put("partner_getrice_total", partnerRiceTotal);
			json.put("user_rice_remain", userRiceRemain);
			json.put("getup_today", getupToday);
			json.put("daily_today", dailyToday);
			json.put("walk_today", walkToday);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
			return null;
		}
		return json.toString();
	}

	/**
	 * Starts from an all-zero bean, so if the stored text is absent or not valid JSON the
	 * exception is only logged and that default is returned.
	 */
	public static FetchRiceBean load(Context context) {
		PrefsStore ps = new PrefsStore(context);
		FetchRiceBean bean = new FetchRiceBean();
		try {
			String json = ps.getString(saveKey);
			bean = FetchRiceBean.parse(new JSONObject(json));
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		return bean;
	}

	/**
	 * When toJson returns null nothing is written, leaving any earlier cached copy in place.
	 */
	public void save(Context context) {
		PrefsStore ps = new PrefsStore(context);
		String json = toJson();
		if (!TextUtils.isEmpty(json)) {
			ps.putString(saveKey, json);
		}
	}
}
