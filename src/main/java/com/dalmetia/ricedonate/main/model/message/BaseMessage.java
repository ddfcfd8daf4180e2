/*
 * Shared sender fields for the message variants; parse does nothing here, and each subclass
 * overrides it to read its own keys.
 */
package com.dalmetia.ricedonate.main.model.message;

import org.json.JSONObject;

public class BaseMessage {

	public String fromUid;
	public String nickname;
	public String avatar;
	public int userType;
	public long time;

	public BaseMessage() {
		fromUid = "";
		nickname = "";
		userType = 0;
		time = 0;
		avatar = "";
	}

	@SuppressWarnings("unused")
	public void parse(JSONObject json) {
	};
}
