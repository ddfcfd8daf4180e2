/*
 * Message variant with only the inherited sender fields; parse reads them from JSON and logs a
 * failure instead of throwing.
 */
package com.dalmetia.ricedonate.main.model.message;

import org.json.JSONObject;

import com.dalmetia.ricedonate.util.DebugLog;

public class LikeMessage extends BaseMessage {

	@Override
	public void parse(JSONObject json) {
		try {
			fromUid = json.optString("from_uid");
			nickname = json.optString("nickname");
			userType = json.optInt("user_type");
			time = json.optLong("time");
			avatar = json.optString("avatar");
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}

}
