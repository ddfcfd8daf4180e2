package com.torletor.demo.frame.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmetia.ricedonate.app.DonateApplication;

/**
 * The push user id bound to this install, kept in the app's preferences.
 */
public class SocialAccount {
	public static final SocialAccount instance = new SocialAccount();

	private static final String PREFS = "social_account";
	private static final String KEY_USER_ID = "user_id";

	private SharedPreferences prefs() {
		return DonateApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return prefs().getString(KEY_USER_ID, "");
	}

	public void setUserId(String userId) {
		prefs().edit().putString(KEY_USER_ID, userId == null ? "" : userId).commit();
	}
}
