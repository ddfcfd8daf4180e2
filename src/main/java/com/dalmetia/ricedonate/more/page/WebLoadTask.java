/*
 * Runnable that loads the activity's current homeUrl into its web view when it runs.
 */
package com.dalmetia.ricedonate.more.page;

/**
 * Loads the rice-group page address into the web view.
 */
class WebLoadTask implements Runnable {
	private RiceGroupActivity activity;

	WebLoadTask(RiceGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.webView.loadUrl(activity.homeUrl);
	}
}
