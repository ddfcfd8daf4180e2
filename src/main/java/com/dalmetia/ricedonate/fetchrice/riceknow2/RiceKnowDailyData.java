/*
 * Holds one daily quiz question parsed by fromJson, together with the user's answer statistics,
 * optional contributor details and optional month-exam data. Required keys are read with get
 * methods, which throw JSONException when a key is absent. The answer-state fields use opt
 * methods, so missing values become empty strings or 0. The contribute and month_exam blocks are
 * read only when present; otherwise those fields keep their defaults.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow2;

import com.dalmetia.ricedonate.program.model.ShareInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiceKnowDailyData {

	public ShareInfo share;

	/* 每日问题的 id */
	public int dailyId = 0;
	public String title = "";
	public String imageUrl = "";
	public String content = "";
	/**
	 * There are exactly four option slots; fromJson fills all four and throws when the option
	 * array has fewer entries.
	 */
	public String[] optionNumbers = new String[4];
	public String[] optionTexts = new String[4];
	/*
	 * 选项类型：0 单项选择；1 多项选择；2 判断正误。
	 */
	public int optionType = 0;
	public int todayFlag = 0;
	/* 题目序列号 */
	public int sequence = 0;
	/* 当前题目总数 */
	public int total = 0;
	public String typeDesc = "";
	public int weekCorrect = 0;
	public int weekWrong = 0;
	public int historyFlag = 0;
	public String optionKey = "";

	public String chosen = "";
	public int ratio = 0;
	public int trend = 0;
	/**
	 * Starts at -1, but fromJson overwrites it with optInt, which gives 0 when the key is missing.
	 */
	public int lastWeekRatio = -1;
	public int ratioFlag = 0;

	public String contributeUid = "";
	public String contributeAvatar = "";
	public String contributeNickname = "";

	/* 月考相关 */
	public int examVersion = 0;
	public String examUrl = "";
	public String examIntro = "";
	public ShareInfo monthExamShare;

	public static RiceKnowDailyData fromJson(JSONObject json) throws JSONException {
		RiceKnowDailyData data = null;
		data = new RiceKnowDailyData();
		data.dailyId = json.getInt("daily_id");
		data.title = json.getString("daily_title");
		data.imageUrl = json.getString("daily_img");
		data.content = json.getString("content");
		JSONArray optionArray = json.getJSONArray("option");
		// The share object is required, so a response without it fails the whole parse.
		data.share = ShareInfo.parse(json.getJSONObject("share"));
		for (int i = 0; i < 4; i++) {
			// Each option entry must be a JSON object holding number and text.
			data.optionNumbers[i] = ((JSONObject) optionArray.get(i))
					.getString("number");
			data.optionTexts[i] = ((JSONObject) optionArray.get(i)).getString("text");
		}
		data.optionType = json.getInt("option_type");
		data.todayFlag = json.getInt("daily_today");
		data.sequence = json.getInt("sequence");
		data.total = json.getInt("total");
		data.typeDesc = json.getString("daily_type_desc");
		data.weekCorrect = json.getInt("week_correct");
		data.weekWrong = json.getInt("week_wrong");
		data.historyFlag = json.getInt("history_flag");
		data.optionKey = json.getString("option_key");

		// The JSON key is chose, and optString yields an empty string when it is missing.
		data.chosen = json.optString("chose"); // 选择
		data.ratio = json.optInt("ratio");
		data.trend = json.optInt("trend"); // 趋势
		data.ratioFlag = json.optInt("ratio_flag");
		data.lastWeekRatio = json.optInt("last_week_ratio");

		// Once the contribute block is present, all three of its keys are required.
		if (json.has("contribute")) {
			data.contributeUid = json.getJSONObject("contribute").getString(
					"uid");
			data.contributeAvatar = json.getJSONObject("contribute").getString(
					"avatar");
			data.contributeNickname = json.getJSONObject("contribute").getString(
					"nickname");
		}

		// 月考相关信息
		if (json.has("month_exam")) {
			// Once month_exam is present, its version, url, intro and share are all required.
			data.examVersion = json.getJSONObject("month_exam").getInt("version");
			data.examUrl = json.getJSONObject("month_exam").getString("url");
			data.examIntro = json.getJSONObject("month_exam").getString("intro");
			data.monthExamShare = ShareInfo.parse(json.getJSONObject("month_exam").getJSONObject("share"));
		}
		return data;
	}

	/* 每日的选项类型：单选、多选、判断正误 */
	public static class DailyOptionType {
		/**
		 * These values match the optionType codes parsed in fromJson.
		 */
		public static int TYPE_SINGLE = 0;
		public static int TYPE_MULTI = 1;
		public static int TYPE_JUDGE = 2;
	}
}
