/*
 * Message variant carrying an article's title, link, content, image, replied comment and share
 * info. parse fills both the inherited sender fields and its own.
 */
package com.dalmetia.ricedonate.main.model.message;

import com.dalmetia.ricedonate.program.model.ShareInfo;

import org.json.JSONObject;

import com.dalmetia.ricedonate.util.DebugLog;

public class ArticleMessage extends BaseMessage {
	public String title;
	public String url;
	public String content;
	public String img;
	public String replyCommentId;
	public String replyContent;
	public ShareInfo share;

	public ArticleMessage() {
		title = "";
		url = "";
		content = "";
		img = "";
		replyCommentId = "";
		replyContent = "";
		share = new ShareInfo();
	}

	@Override
	public void parse(JSONObject json) {
		try {
			fromUid = json.optString("from_uid");
			nickname = json.optString("nickname");
			userType = json.optInt("user_type");
			time = json.optLong("time");
			avatar = json.optString("avatar");
			title = json.optString("title");
			url = json.optString("url");
			content = json.optString("content");
			img = json.optString("img");
			replyCommentId = json.optString("reply_comment_id");
			replyContent = json.optString("reply_content");
			// Share is replaced only when the key exists. A failure is logged, and fields set
			// before it keep their new values, so the object may be only partly filled.
			if (json.has("share")) {
				share = ShareInfo.parse(json.getJSONObject("share"));
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
}
