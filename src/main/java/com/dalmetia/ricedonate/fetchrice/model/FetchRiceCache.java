package com.dalmetia.ricedonate.fetchrice.model;

import android.app.Activity;

import com.dalmetia.ricedonate.R;

/**
 * State the bottom-tab screens share besides MainNavigator's: a fetch of rice that waits for the
 * next tab screen to resume (autoFetch, run by fetch), and the mark that the message centre was
 * created.
 */
public class FetchRiceCache {

	/** A rice fetch is waiting; the next tab screen that resumes opens the fetch-rice tab. */
	public static boolean autoFetch = false;

	/** The message centre tab has been created. */
	public static boolean pageReady = false;

	/** Runs the waiting fetch: opens the fetch-rice tab once. */
	public static void fetch(Activity activity) {
		autoFetch = false;
		MainNavigator.openTab(activity, R.id.rl_btn_2);
	}
}
