/*
 * Runnable that calls RiceGroupActivity.reloadPage for the activity it holds.
 */
package com.dalmetia.ricedonate.more.page;

/**
 * Loads the rice-group page once its info has arrived.
 */
class GroupUiTask implements Runnable {
	private RiceGroupActivity activity;

	GroupUiTask(RiceGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		RiceGroupActivity.reloadPage(activity);
	}
}
