/*
 * Builds comment objects from the server's JSON. fromJson reads id, uid, nickname, time, content
 * and user_type with getters that throw JSONException when a key is missing, and reads the other
 * keys with opt* defaults. It recurses into reply_list through fromJsonArray, so replies are
 * Comment objects too. Parsing never sets the chosen-section flags, so they keep their defaults.
 */
package com.dalmetia.ricedonate.program.comment2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论实体
 *
 */
public class Comment {
	public String uid;
	public String avatar;
	public String nickname;
	/**
	 * Seconds, not milliseconds; the adapters multiply by 1000 before comparing with the clock.
	 */
	public int time;
	
	public int id;
	public int userType = 0;
	public String content;
	/**
	 * These four reply fields keep their empty or zero defaults unless the JSON has a reply_user
	 * object.
	 */
	public String replyUserNickname = "";
	public String replyUserUid = "";
	public int replyUserType = 0;
	public boolean hasReplyUser = false;
	
	public int replyTotal = 0;
	/**
	 * Starts as an empty list so callers can use size() when reply_list is absent.
	 */
	public List<Comment> replyList = new ArrayList<Comment>();
	
	public boolean showChosenHead = false;
	public boolean showChosenFoot = false;
	public int chosenTotal = 0;
	
	public static Comment fromJson(JSONObject jObject) throws JSONException {
		Comment comment = new Comment();
		comment.id = jObject.getInt("id");
		comment.uid = jObject.getString("uid");
		comment.nickname = jObject.getString("nickname");
		comment.avatar = jObject.optString("avatar");
		comment.time = jObject.getInt("time");
		comment.content = jObject.getString("content");
		comment.userType = jObject.getInt("user_type");
		if (jObject.has("reply_user")) {
			comment.replyUserNickname = jObject.getJSONObject("reply_user").optString("at_nickname");
			comment.replyUserUid = jObject.getJSONObject("reply_user").optString("at_uid");
			comment.replyUserType = jObject.getJSONObject("reply_user").optInt("at_user_type");
			comment.hasReplyUser = true;
		}
		// A missing reply_total reads as 0.
		comment.replyTotal = jObject.optInt("reply_total", 0);
		
		if (jObject.has("reply_list")) {
			comment.replyList = Comment.fromJsonArray(jObject.getJSONArray("reply_list"));
		}
		
		return comment;
	}
	
	/**
	 * An empty array gives an empty list; the first malformed element throws, and no partial list
	 * is returned.
	 */
	public static List<Comment> fromJsonArray(JSONArray jArray) throws JSONException {
		List<Comment> comments =new ArrayList<Comment>();
		Comment comment = null;
		for (int i = 0; i < jArray.length(); i++) {
			comment = fromJson(jArray.getJSONObject(i));
			comments.add(comment);
		}
		
		return comments;
	}
}
