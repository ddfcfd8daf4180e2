/*
 * Message variant for a reply, holding its content, the replied comment's id and text, a parent id
 * and an original nickname, all read from JSON by parse.
 */
package com.dalmetia.ricedonate.main.model.message;

import org.json.JSONObject;

import com.dalmetia.ricedonate.util.DebugLog;

public class ReplyMessage extends BaseMessage {

	public String content;
	public String replyCommentId;
	public String replyContent;
	public int parentId;
	public String originalNickname;

	public ReplyMessage() {
		content = "";
		replyCommentId = "";
		replyContent = "";
		parentId = 0;
		originalNickname = "";
	}

	@Override
	public void parse(JSONObject json) {
		try {
			fromUid = json.optString("from_uid");
			nickname = json.optString("nickname");
			content = json.optString("content");
			replyContent = json.optString("reply_content");
			userType = json.optInt("user_type");
			replyCommentId = json.optString("reply_comment_id");
			avatar = json.optString("avatar");
			// As in LinkMessage, the time is read with optInt and widened into the long field; any
			// failure is logged and the remaining fields keep their defaults.
			time = json.optInt("time");
			parentId = json.optInt("parent_id");
			originalNickname = json.optString("original_nickname");
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
}
