package com.dalmetia.ricedonate.config;

import android.content.Context;

import com.dalmetia.ricedonate.util.PrefsUtil;

import org.json.JSONObject;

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
	}

	public static String getString4(String key) {
		return config.optString(key);
	}
}
