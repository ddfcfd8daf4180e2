/*
 * One entry in a personal message list, with sender details, latest content and an unread count.
 * parse maps a JSON object and derives a display time string. parseList maps an array, and isRead
 * and markRead check and clear the unread count on this object only.
 */
package com.dalmetia.ricedonate.main.model.message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dalmetia.ricedonate.util.DebugLog;

public class PersonalMessage {
	public int personalId;
	public String uid;
	public String nickname;
	public String avatar;
	public String content;
	public int newMsgNum;
	public String timeText;
	public long time;
	public int admin;
	public int userType;
	public boolean flagged;

	/**
	 * uid and the int counters are not set here; parse assigns them, and flagged is not read by
	 * parse.
	 */
	public PersonalMessage() {
		nickname = "";
		avatar = "";
		content = "";
		timeText = "";
		time = 0;
		admin = 0;
		userType = 0;
		flagged = false;
	}

	public static PersonalMessage parse(JSONObject object) {
		PersonalMessage message = new PersonalMessage();
		message.personalId = object.optInt("msg_personal_id");
		message.uid = object.optString("uid");
		message.nickname = object.optString("nickname");
		message.avatar = object.optString("avatar");
		message.content = object.optString("content");
		message.newMsgNum = object.optInt("new_msg_num");
		message.admin = object.optInt("admin");
		message.userType = object.optInt("user_type");
		message.time = object.optLong("time");
		// The time is in seconds, so it is multiplied by 1000 for Date. For example, 86400 formats
		// as one day after the epoch in the device's default time zone. A zero or negative time
		// leaves timeText empty.
		if (message.time > 0) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			message.timeText = format.format(new Date(message.time * 1000));
		}
		return message;
	}

	/**
	 * Stops at the first element that is not an object, keeping earlier entries and logging the
	 * error.
	 */
	public static List<PersonalMessage> parseList(JSONArray array) {
		List<PersonalMessage> list = new ArrayList<PersonalMessage>();
		try {
			for (int i = 0; i < array.length(); i++) {
				list.add(parse(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		return list;
	}

	/**
	 * Any nonzero count, including a negative one, counts as unread.
	 */
	public boolean isRead() {
		return newMsgNum == 0;
	}

	public void markRead() {
		newMsgNum = 0;
	}

}
