package com.dalmetia.ricedonate.startup;

import android.app.Activity;

import com.dalmetia.ricedonate.config.ConfigStore;

/**
 * Start-up work of the launcher: the kept server configuration, then a fresh one.
 */
public class StartupInitializer {

	public void initialize(Activity activity) {
		ConfigStore store = new ConfigStore();
		store.initConfig(activity);
		store.reloadConfig();
	}
}
