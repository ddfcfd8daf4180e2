package com.dalmetia.ricedonate.config;

import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fetches the server's configuration and keeps it in ConfigStore.
 */
public class ConfigFetcher {

	public void fetchConfig() {
		ApiClient.getInstance().sendRequest(701, new HashMap<String, String>(), new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (response.optInt("error", -1) == 0 && response.optJSONObject("data") != null) {
					ConfigStore.save(response.optJSONObject("data"));
				}
			}
		});
	}
}
