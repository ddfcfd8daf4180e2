/*
 * Holds one partner's profile and per-category counts parsed from a JSON object; listFromJson
 * builds a list by applying fromJson to each array element in order.
 */
package com.dalmetia.ricedonate.fetchrice.ricepartner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RicePartnerItem {
	public String uid = "";
	public String nickname = "";
	public String avatar = "";
	public int walkSteps = 0;
	public int getupSteps = 0;
	public int dailySteps = 0;
	public int chatSteps = 0;
	public int restSteps = 0;
	public int userType = 0;
	
	/**
	 * uid, nickname and avatar are required, and getString throws JSONException when one is
	 * absent. The counts use optInt, which yields 0 when a key is missing or not numeric.
	 */
	public static RicePartnerItem fromJson(JSONObject json) throws JSONException {
		RicePartnerItem item = new RicePartnerItem();
		item.uid = json. getString("uid");
		item.nickname = json. getString("nickname");
		item.avatar = json. getString("avatar");
		item.walkSteps = json.optInt("walk");
		item.dailySteps = json.optInt("daily");
		item.getupSteps= json.optInt("getup");
		item.chatSteps = json.optInt("chat");
		item.restSteps = json.optInt("rest");
		item.userType = json.optInt("user_type");
		return item;
	}

	public static List<RicePartnerItem> listFromJson(JSONArray array) throws JSONException {
		List<RicePartnerItem> list = new ArrayList<RicePartnerItem>();
		// One malformed element makes the exception propagate, so no partial list is returned.
		for (int i = 0; i < array.length(); i++) {
			RicePartnerItem item = fromJson(array.getJSONObject(i));
			list.add(item);
		}
		return list;
	}
}
