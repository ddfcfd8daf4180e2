/*
 * Message variant for a link with title, tip, content, image and share info. parse fills the
 * sender fields and its own from JSON.
 */
package com.dalmetia.ricedonate.main.model.message;

import com.dalmetia.ricedonate.program.model.ShareInfo;

import org.json.JSONObject;

import com.dalmetia.ricedonate.util.DebugLog;

public class LinkMessage extends BaseMessage {

	public String title;
	public String tip;
	public String url;
	public String content;
	public String img;
	public ShareInfo share;

	public LinkMessage() {
		title = "";
		tip = "";
		url = "";
		content = "";
		img = "";
		share = new ShareInfo();
	}

	@Override
	public void parse(JSONObject json) {
		try {
			// The time is read with optInt and widened into the long field.
			time = json.optInt("time");
			fromUid = json.optString("from_uid");
			nickname = json.optString("nickname");
			avatar = json.optString("avatar");
			userType = json.optInt("user_type");
			title = json.optString("title");
			tip = json.optString("tip");
			url = json.optString("url");
			content = json.optString("content");
			img = json.optString("img");
			// Share is replaced only when present, so otherwise the empty ShareInfo from the
			// constructor stays.
			if (json.has("share")) {
				share = ShareInfo.parse(json.getJSONObject("share"));
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}

}
