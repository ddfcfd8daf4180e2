/*
 * Parses user JSON into UserInfo for BlackListAdapter rows. uid, nickname, user_type and avatar
 * are required, and a missing one makes parse throw JSONException. description is never read from
 * JSON, so parsed users keep the empty default, which BlackListAdapter treats as no subtitle.
 */
package com.dalmetia.ricedonate.self.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	public String uid;
	public String nickname;
	public String description = "";
	public int userType; // 0：普通用户 22：V用户,1：粒团队
	public String avatar;
	
	public static UserInfo parse(JSONObject jan) throws JSONException {
		UserInfo temp = new UserInfo();
		
		temp.uid = jan.getString("uid");
		temp.nickname = jan.getString("nickname");
		temp.userType = jan.getInt("user_type");
		temp.avatar = jan.getString("avatar");
		
		return temp;
	}

	public static List<UserInfo> parseList(JSONArray janArray) throws JSONException {
		List<UserInfo> list = new ArrayList<UserInfo>();

		for (int i = 0; i < janArray.length(); i++) {
			list.add(parse(janArray.getJSONObject(i)));
		}
		
		return list;
	}
}
