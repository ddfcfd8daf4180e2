package com.dalmetia.ricedonate.config;

import android.content.Context;

import com.dalmetia.ricedonate.util.PrefsUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The server's configuration: the last one fetched, kept across starts.
 */
public class ConfigStore {
	private static JSONObject config = new JSONObject();

	public void initConfig(Context context) {
		try {
			config = new JSONObject(PrefsUtil.getString2("config", "server_config", "{}"));
		} catch (Exception e) {
			config = new JSONObject();
		}
	}

	public void reloadConfig() {
		new ConfigFetcher().fetchConfig();
	}

	static void save(JSONObject data) {
		config = data;
		PrefsUtil.putString2("config", "server_config", data.toString());
		// The screens read the plain values (page urls such as faq_url, rice amounts) from prefs
		// "rice_donate_pref".
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = data.opt(key);
			if (!(value instanceof JSONObject) && !(value instanceof org.json.JSONArray)) {
				PrefsUtil.putString2("rice_donate_pref", key, String.valueOf(value));
			}
		}
	}

	public static String getString4(String key) {
		return config.optString(key);
	}

	/**
	 * The step goals of walk_goal_rice (steps -> rice), largest first; null while no config is
	 * kept.
	 */
	public static int[] getWalkGoalRices() {
		JSONObject goals = config.optJSONObject("walk_goal_rice");
		if (goals == null) {
			return null;
		}
		List<Integer> steps = new ArrayList<Integer>();
		Iterator<String> keys = goals.keys();
		while (keys.hasNext()) {
			steps.add(Integer.parseInt(keys.next()));
		}
		Collections.sort(steps, Collections.reverseOrder());
		int[] result = new int[steps.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = steps.get(i);
		}
		return result;
	}

	/** The rice of each given step goal, in the same order. */
	public static int[] getWalkGoalRicesFor(List<String> steps) {
		JSONObject goals = config.optJSONObject("walk_goal_rice");
		int[] result = new int[steps.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = goals != null ? goals.optInt(steps.get(i)) : 0;
		}
		return result;
	}

	/** Rice a partner brings per walk, early rise, daily question and chat. */
	public static int getPartnerWalk() {
		return config.optInt("partner_walk");
	}

	public static int getPartnerGetup() {
		return config.optInt("partner_getup");
	}

	public static int getPartnerDaily() {
		return config.optInt("partner_daily");
	}

	public static int getPartnerChat() {
		return config.optInt("partner_chat");
	}

	/** The lists below come as JSON array text ("" while no config is kept). */
	public static String getGreetExpression() {
		return config.optString("greet_expression");
	}

	public static String getAccuseReason() {
		return config.optString("accuse_reason");
	}

	public static String getFieldsList() {
		return config.optString("fields_list");
	}

	public static String getShareRewardRice() {
		return config.optString("share_reward_rice");
	}

	public static String getSharePerDay() {
		return config.optString("share_per_day");
	}
}
