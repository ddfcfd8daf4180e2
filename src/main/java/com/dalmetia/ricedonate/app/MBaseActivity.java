package com.dalmetia.ricedonate.app;

import android.app.Activity;
import android.os.Bundle;

import com.dalmetia.ricedonate.framework.stats.ActivityTracker;
import com.dalmetia.ricedonate.framework.widgets.ActivityCollector;

/**
 * Base of the app's screens: records the screen in front and its page statistics.
 */
public class MBaseActivity extends Activity {

	/** This screen, for the nested handlers and listeners of subclasses. */
	protected Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityCollector.getInstance().setActivity(this);
		ActivityTracker.initStats(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityTracker.endSession(this);
	}
}
