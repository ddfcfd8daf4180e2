/*
 * Models one recommended post with author, tag, content and link fields. parse maps a single JSON
 * object with opt getters. parseList applies parse to each array element in order and pads an
 * empty result with blank entries.
 */
package com.dalmetia.ricedonate.main.model.fetchrice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeHoleRecommend {
	public String uid;
	public int id;
	public String nickname;
	public int userType;
	public String avatar;
	public int tagId;
	public String tagUrl;
	public String tagTitle;
	public String content;
	public String pic;
	public String url;
	public int multiPic;

	public TreeHoleRecommend() {
		super();
		uid = "";
		id = 0;
		nickname = "";
		userType = 0;
		avatar = "";
		tagId = 0;
		tagUrl = "";
		tagTitle = "";
		content = "";
		pic = "";
		url = "";
		multiPic = 0;
	}

	/**
	 * Absent keys give empty strings and zero ints through optString and optInt, which match the
	 * constructor's defaults.
	 */
	public static TreeHoleRecommend parse(JSONObject json) {
		TreeHoleRecommend recommend = new TreeHoleRecommend();
		recommend.uid = json.optString("uid");
		recommend.id = json.optInt("id");
		recommend.nickname = json.optString("nickname");
		recommend.userType = json.optInt("user_type");
		recommend.avatar = json.optString("avatar");
		recommend.tagId = json.optInt("tag_id");
		recommend.tagUrl = json.optString("tag_url");
		recommend.tagTitle = json.optString("tag_title");
		recommend.content = json.optString("content");
		recommend.pic = json.optString("pic");
		recommend.url = json.optString("url");
		recommend.multiPic = json.optInt("multi_pic");
		return recommend;
	}

	/**
	 * The list keeps the array's order. An element that is not an object makes getJSONObject
	 * throw, discarding entries already parsed. Example: two objects give two entries and no
	 * padding, while an empty array gives three blank entries.
	 */
	public static List<TreeHoleRecommend> parseList(JSONArray json) throws JSONException {
		List<TreeHoleRecommend> list = new ArrayList<TreeHoleRecommend>();
		for (int i = 0; i < json.length(); i++) {
			list.add(TreeHoleRecommend.parse(json.getJSONObject(i)));
		}
		// always keep three placeholder entries when nothing was recommended
		if (list.size() == 0) {
			list.add(new TreeHoleRecommend());
			list.add(new TreeHoleRecommend());
			list.add(new TreeHoleRecommend());
		}
		return list;
	}
}
