package com.dalmetia.ricedonate.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalmetia.ricedonate.framework.stats.ActivityTracker;
import com.dalmetia.ricedonate.framework.widgets.ActivityCollector;

/**
 * Base of the screens that host fragments: like MBaseActivity, records the screen in front and
 * its page statistics.
 */
public class MBaseFragmentActivity extends FragmentActivity {

	/** This screen, under the two names subclasses use. */
	protected Activity context;
	protected Activity mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mContext = this;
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
