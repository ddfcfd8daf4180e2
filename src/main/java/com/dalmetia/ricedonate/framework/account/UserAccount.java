/*
 * Holds one user's profile and converts it to and from JSON, the format of both the server reply
 * and the stored copy. fromJson requires uid, nickname, passport and avatar and throws
 * JSONException if any is missing; other keys fall back to empty strings or zero. toJson writes
 * the keys fromJson reads back, so a saved account round-trips, except welcome_title and
 * welcome_words, which are not written and reload empty.
 */
package com.dalmetia.ricedonate.framework.account;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {

	public String uid = "";
	public int sex = 0;
	public String nickname = "";
	public String introduction = "";
	public String passport = "";
	public String avatar = "";
	public String inviteCode = "";
	public String uidMd5 = "";
	public String hat = "";
	public int level = 0;
	public int userType = 0;
	public String openidXiaomi = "";
	public String userInviteCode = "";
	public String welcomeWords ="";
	public String welcomeTitle = "";
	public int qqPass = 0;
	public int weiboPass = 0;
	public int weixinPass = 0;

	public static UserAccount fromJson(JSONObject json) throws JSONException {
		UserAccount account = new UserAccount();

		// uid_md5 and invite_code are read only when present, so an absent key keeps "" instead of
		// throwing.
		if (json.has("uid_md5")) {
			account.uidMd5 = json.getString("uid_md5");
		}
		account.uid = json.getString("uid");
		account.sex = json.optInt("sex");
		account.nickname = json.getString("nickname");
		account.introduction = json.optString("introduction");
		account.passport = json.getString("passport");
		account.avatar = json.getString("avatar");
		account.userType = json.optInt("user_type");
		account.userInviteCode = json.optString("user_invite_code");

		if (json.has("invite_code")) {
			account.inviteCode = json.getString("invite_code");
		}

		// A top-level "hat" key, as toJson writes, takes precedence. Otherwise
		// avatar_decoration.hat_img_url is used, and if neither exists hat stays "".
		if (json.has("hat")) {
			account.hat = json.getString("hat");
		} else if (json.has("avatar_decoration")) {
			JSONObject avatarDecoration = json.getJSONObject("avatar_decoration");
			if (avatarDecoration.has("hat_img_url")) {
				account.hat = avatarDecoration.getString("hat_img_url");
			}
		}

		// A missing or non-numeric level, such as "abc", becomes 0 instead of failing the whole
		// parse.
		try {
			account.level = json.getInt("level");
		} catch (Exception e) {
			account.level = 0;
		}

		account.openidXiaomi = json.optString("openid_xiaomi");
		account.welcomeTitle = json.optString("welcome_title");
		account.welcomeWords = json.optString("welcome_words");

		// The pass flags stay 0 when open_pass is absent, which reads as not bound.
		if (json.has("open_pass")) {
			JSONObject open_pass = json.getJSONObject("open_pass");
			account.qqPass = open_pass.optInt("qq");
			account.weixinPass = open_pass.optInt("weixin");
			account.weiboPass = open_pass.optInt("weibo");
		}



		return account;
	}

	public boolean isLoggedIn() {
		return !TextUtils.isEmpty(this.uid);
	}

	public boolean isSpecialUser() {
		return (userType == 4);
	}

	public boolean hasBoundPassport() {
		return (isQqBound() || isWeiboBound() || isWeixinBound());
	}

	public boolean isQqBound() {
		// Only the value 1 counts as bound; for example 2 reads as not bound.
		return (qqPass == 1);
	}

	public boolean isWeiboBound() {
		return (weiboPass == 1);
	}

	public boolean isWeixinBound() {
		return (weixinPass == 1);
	}
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", this.uid);
			json.put("sex", this.sex);
			json.put("nickname", this.nickname);
			json.put("passport", this.passport);
			json.put("avatar", this.avatar);
			json.put("invite_code", this.inviteCode);
			json.put("uid_md5", this.uidMd5);
			json.put("hat", this.hat);
			json.put("level", this.level);
			json.put("user_type", this.userType);
			json.put("openid_xiaomi", this.openidXiaomi);
			json.put("user_invite_code", this.userInviteCode);
			json.put("introduction", this.introduction);

			JSONObject pass = new JSONObject();
			pass.put("qq", this.qqPass);
			pass.put("weixin", this.weixinPass);
			pass.put("weibo", this.weiboPass);

			json.put("open_pass", pass);

		} catch (Exception e) {
			// Returns null on any error, and AccountManager then skips writing to storage.
			return null;
		}
		return json.toString();
	}
}
