/*
 * A lazily made singleton over the "config_store" preferences file. It is built from the
 * application instance, so callers need no Context.
 */
package com.dalmetia.ricedonate.framework.storage;

import com.dalmetia.ricedonate.app.DonateApplication;

/**
 * The app-wide store of the app's own settings and marks.
 */
public class ConfigStore extends PrefsStore {
	private static ConfigStore instance;

	private ConfigStore() {
		super(DonateApplication.getInstance(), "config_store");
	}

	/**
	 * Synchronized, so two threads calling at once cannot each make their own instance.
	 */
	public static synchronized ConfigStore getInstance() {
		if (instance == null) {
			instance = new ConfigStore();
		}
		return instance;
	}
}
