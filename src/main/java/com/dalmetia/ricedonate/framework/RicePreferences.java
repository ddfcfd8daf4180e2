/*
 * Process-wide singleton that reads and writes int and boolean values in the "rice_pref"
 * SharedPreferences file. Each call opens the file through the application context with
 * MODE_MULTI_PROCESS, so values written by another process of the app can be picked up on a later
 * read, and nothing is cached here. Writes go through commit, which blocks until the value is
 * stored and returns whether that succeeded.
 */
package com.dalmetia.ricedonate.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmetia.ricedonate.app.DonateApplication;

public class RicePreferences {
	private static final String PREF_NAME = "rice_pref";

	private RicePreferences() {
	}

	private static class SingletonHolder {

		static final RicePreferences INSTANCE = new RicePreferences();
	}

	public static RicePreferences getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * defValue comes back when the key is absent.
	 */
	public int getInt(String key, int defValue) {
		SharedPreferences pref = DonateApplication.getInstance()
				.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
		return pref.getInt(key, defValue);
	}

	public boolean contains(String key) {
		SharedPreferences pref = DonateApplication.getInstance()
				.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
		return pref.contains(key);
	}

	public boolean getBoolean(String key, boolean defValue) {
		SharedPreferences pref = DonateApplication.getInstance()
				.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
		return pref.getBoolean(key, defValue);
	}

	public boolean putInt(String key, int value) {
		SharedPreferences pref = DonateApplication.getInstance()
				.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public boolean putBoolean(String key, boolean value) {
		SharedPreferences pref = DonateApplication.getInstance()
				.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}
}
