package com.dalmetia.ricedonate.app;

import android.app.Activity;

import com.dalmetia.ricedonate.framework.stats.ActivityTracker;
import com.dalmetia.ricedonate.framework.widgets.ActivityCollector;

/**
 * Base of the app's screens: records the screen in front and its page statistics.
 */
public class MBaseActivity extends Activity {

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
