/*
 * Activity that passes its create, start, stop and destroy callbacks on to registered listeners.
 * It notifies each listener after the matching super call, in the order they were added. A
 * listener must be added before a lifecycle step to hear about it. It must not add or remove
 * listeners from inside a callback, since the for-each loop over the ArrayList would throw
 * ConcurrentModificationException.
 */
package com.dalmetia.ricedonate.self.page;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class MonitoredActivity extends Activity {
	private final ArrayList<ActivityListener> mListeners = new ArrayList<ActivityListener>();

	public interface ActivityListener {
		public void onActivityCreated(MonitoredActivity activity);

		public void onActivityDestroyed(MonitoredActivity activity);

		public void onActivityStarted(MonitoredActivity activity);

		public void onActivityStopped(MonitoredActivity activity);
	}

	/**
	 * A no-op base class, so a listener only needs to override the callbacks it cares about.
	 */
	public static class EmptyActivityListener implements ActivityListener {

		@Override
		public void onActivityCreated(MonitoredActivity activity) {
			// do nothing
		}

		@Override
		public void onActivityDestroyed(MonitoredActivity activity) {
			// do nothing
		}

		@Override
		public void onActivityStarted(MonitoredActivity activity) {
			// do nothing
		}

		@Override
		public void onActivityStopped(MonitoredActivity activity) {
			// do nothing
		}
	}

	public void addListener(ActivityListener listener) {
		// Duplicates are detected with equals, so adding the same listener twice still notifies it
		// only once per event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(ActivityListener listener) {
		mListeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		for (ActivityListener listener : mListeners) {
			listener.onActivityCreated(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (ActivityListener listener : mListeners) {
			listener.onActivityDestroyed(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (ActivityListener listener : mListeners) {
			listener.onActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (ActivityListener listener : mListeners) {
			listener.onActivityStopped(this);
		}
	}

}
