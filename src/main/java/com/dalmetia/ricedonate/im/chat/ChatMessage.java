/*
 * Holds one chat message, either parsed from a server JSON object or built locally for an image
 * upload, and ChatAdapter reads it when binding a row. fromJson fills the common fields, then
 * parses only the sub-object that matches type; fromJsonArray parses a whole array and returns it
 * in reverse order.
 */
package com.dalmetia.ricedonate.im.chat;

import com.dalmetia.ricedonate.framework.widgets.showimage.ImageVariants;
import com.dalmetia.ricedonate.framework.widgets.showimage.ShowImageInfo;
import com.dalmetia.ricedonate.program.model.ShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_MORE = 2;
	public static final int TYPE_STYLE3 = 3;
	public static final int TYPE_IMG = 4;
	public static final int TYPE_FACE = 5;
	/**
	 * Zero is also what optInt returns when "type" is missing, so a server message without a type
	 * is treated as TYPE_PIC.
	 */
	public static final int TYPE_PIC = 0;

	public int msgId;
	public String uid;
	public String avatar;
	public String content;
	public boolean self;
	/**
	 * Seconds, not milliseconds; ChatAdapter multiplies by 1000L before formatting.
	 */
	public int time;
	public int userType = 0;
	public boolean showTime = false;
	public int localId = 0;
	public boolean hasMaterial = false;
	public boolean resend = false;
	public int type = TYPE_NORMAL;

	public String uploadParams;
	public String filePath;
	public String moreUrl = "";
	public String moreTag = "";
	public String additionalTitle = "";
	public String additionalUrl ="";
	public String coverImage = "";
	public String barTitle = "";
	public int module = 0;
	public int moduleId = 0;
	public ShareInfo share = new ShareInfo();
	public int linkType = 0;

	public ShowImageInfo expression;
	public ImageVariants image;
	public String imagePath;
	/**
	 * Compared by ChatAdapter with UploadResult.FAILURE_CODE and SUCCESS_CODE; any other value is
	 * drawn as upload progress.
	 */
	public int progress;

	public static ChatMessage fromJson(JSONObject json) throws JSONException {
		ChatMessage msg = new ChatMessage();
		// getInt and getString throw JSONException when the key is missing, so these fields are
		// required. optString returns an empty string for absent content.
		msg.msgId = json.getInt("msg_personal_detail_id");
		msg.uid = json.getString("uid");
		msg.avatar = json.getString("avatar");
		msg.content = json.optString("content");
		// Any nonzero value, not only 1, marks the message as sent by the current user.
		final int self = json.getInt("self");
		if (self == 0) {
			msg.self = false;
		} else {
			msg.self = true;
		}
		msg.time = json.getInt("time");
		msg.userType = json.getInt("user_type");
		msg.type = json.optInt("type");
		msg.linkType = json.optInt("link_type");

		// A sub-object is read only when both the type matches and the key exists; otherwise
		// moreUrl, moreTag and the additional fields keep their empty-string defaults, and image
		// or expression stays null.
		if (msg.type == ChatMessage.TYPE_MORE && json.has("more_url")) {
			msg.moreUrl = json.getJSONObject("more_url").getString("url");
			msg.moreTag = json.getJSONObject("more_url").getString("tag");
		}
		if (msg.type == ChatMessage.TYPE_STYLE3 && json.has("additional")) {
			msg.additionalTitle = json.getJSONObject("additional").getString(
					"title");
			msg.additionalUrl = json.getJSONObject("additional").getString(
					"url");
			msg.coverImage = json.getJSONObject("additional").getString(
					"cover_img");
			msg.barTitle = json.getJSONObject("additional").getString(
					"bar_title");
			// Replaces the default ShareInfo; a missing "share" key inside "additional" throws and
			// fails the whole message.
			msg.share = ShareInfo.parse(json.getJSONObject("additional")
					.getJSONObject("share"));
			msg.module = json.getJSONObject("additional").optInt("module");
			msg.moduleId = json.getJSONObject("additional")
					.optInt("module_id");
		}

		if (msg.type == ChatMessage.TYPE_IMG && json.has("img")) {
			msg.image = ImageVariants.fromJson(json.getJSONObject("img"));
		}

		if (msg.type == ChatMessage.TYPE_FACE && json.has("expression")) {
			msg.expression = ShowImageInfo.fromJson(json
					.getJSONObject("expression"));
		}

		return msg;
	}

	public static List<ChatMessage> fromJsonArray(JSONArray jsonArray)
			throws JSONException {
		// A single malformed element throws out of the loop, so the caller gets no partial list.
		List<ChatMessage> tmp = new ArrayList<ChatMessage>();
		for (int i = 0; i < jsonArray.length(); i++) {
			tmp.add(ChatMessage.fromJson(jsonArray.getJSONObject(i)));
		}

		// reverse the order received from the server
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		// Copies backwards, so server order [a, b, c] becomes [c, b, a].
		for (int i = tmp.size() - 1; i >= 0; i--) {
			messages.add(tmp.get(i));
		}
		return messages;
	}
}
