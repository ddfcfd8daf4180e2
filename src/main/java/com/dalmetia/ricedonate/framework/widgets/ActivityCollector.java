/*
 * Holds one process-wide weak reference to an activity. setActivity replaces the held one, and
 * getActivity reads it back without keeping it alive.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityCollector {
	private static ActivityCollector instance = new ActivityCollector();
	private WeakReference<Activity> activityRef;
	private ActivityCollector(){}
	
	public static ActivityCollector getInstance(){
		return instance;
	}
	
	public void setActivity(Activity activity){
		activityRef = new WeakReference<Activity>(activity);
	}
	
	public Activity getActivity(){
		// Returns null before any setActivity call, or once the activity has been garbage
		// collected.
		return activityRef!=null?activityRef.get():null;
	}
}
