/*
 * Each instance wraps one named preferences file: the public constructor uses "prefs_store", and
 * subclasses pass their own name. getString and putString are aliases of get and put.
 */
package com.dalmetia.ricedonate.framework.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A persistent string store over the app's shared preferences; a missing key reads as "".
 */
public class PrefsStore {
	private final SharedPreferences prefs;

	public PrefsStore(Context context) {
		this(context, "prefs_store");
	}

	protected PrefsStore(Context context, String name) {
		// The application context keeps the store from holding on to an activity.
		prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return prefs.getString(key, "");
	}

	public void put(String key, String value) {
		// commit writes to disk before put returns, so it blocks the calling thread.
		prefs.edit().putString(key, value).commit();
	}

	public String getString(String key) {
		return get(key);
	}

	public void putString(String key, String value) {
		put(key, value);
	}
}
