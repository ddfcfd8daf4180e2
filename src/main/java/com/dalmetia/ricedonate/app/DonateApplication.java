package com.dalmetia.ricedonate.app;

import android.app.Application;

import com.dalmetia.ricedonate.framework.account.AccountManager;

/**
 * The application: a process-wide Context for helpers that have no activity at hand.
 */
public class DonateApplication extends Application {

	private static DonateApplication instance;

	public static DonateApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AccountManager.getInstance().init(this);
	}
}
