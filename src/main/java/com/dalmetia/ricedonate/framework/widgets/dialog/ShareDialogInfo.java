/*
 * Holds the data for a share dialog, parsed from a server JSON object. fromJson() reads the
 * top-level fields and the nested "share" object and converts its game_type through mapGameType().
 * It then calls fillStatLabel() to set the statistic label and unit for that type.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialogInfo {
	public String mainPic = "";
	public String title = "";
	public String content = "";
	public String button = "";
	public int total = 0;
	public int riceTotal = 0;
	public int donateTotal = 0;
	public String weiboSummary = "";
	public String url = "http://www.giving-app.example";
	public int gameType = 0;									// 1:米知 2:米聊聊 3:米有氧 4:早起
	public String statLabel = "";
	public String statUnit = "";
	
	// Maps the server's share game_type to the local game type used by fillStatLabel
	private static int mapGameType(int type) {
		// Codes not listed yield 0, for which fillStatLabel() sets nothing.
		int result = 0;
		switch (type) {
		case 3:
			result = 3;		// 米有氧
			break;
		case 6:
			result = 1;		// 米知
			break;
		case 5:
			result = 2;		// 米聊聊
			break;
		case 14:
			result = 4;		// 早起
			break;
		}
		return result;
	}
	
	public static ShareDialogInfo fromJson(JSONObject jObj) throws JSONException {
		ShareDialogInfo info = new ShareDialogInfo();
		// getString and getInt throw JSONException when a key is missing or the "share" object is
		// absent.
		info.mainPic = jObj.getString("main_pic");
		info.title = jObj.getString("title");
		info.content = jObj.getString("content");
		info.button = jObj.getString("button");
		info.total = jObj.getInt("total");
		info.riceTotal = jObj.getJSONObject("share").getInt("rice_total");
		info.donateTotal = jObj.getJSONObject("share").getInt("donate_total");
		info.gameType = mapGameType(jObj.getJSONObject("share").getInt("game_type"));
		info.weiboSummary = jObj.getJSONObject("share").optString("weibo_summary");
		// optString returns an empty string when the key is missing, so this replaces the default
		// url.
		info.url = jObj.getJSONObject("share").optString("url");
		fillStatLabel(info);
		return info;
	}
	
	public static void fillStatLabel(ShareDialogInfo info) {
		switch (info.gameType) {
		case 1:
			info.statLabel = "累计回答米知";
			info.statUnit = "题";
			break;
		case 2:
			info.statLabel = "累计使用米聊聊";
			info.statUnit = "次";
			break;
		case 3:
			info.statLabel = "累计完成米有氧";
			info.statUnit = "天";
			break;
		case 4:
			info.statLabel = "累计早起";
			info.statUnit = "天";
			break;
		// For type 0 or any other value, statLabel and statUnit keep their previous values.
		default:
			break;
		}
	}
}
