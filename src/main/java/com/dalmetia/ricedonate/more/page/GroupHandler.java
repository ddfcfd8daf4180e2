/*
 * Runs the rice-group page's UI steps on the handler's thread after GroupInfoCallback posts a
 * result: what 1 sets up the apply entry and starts the page load, and what 2 swaps the web view
 * for the retry view.
 */
package com.dalmetia.ricedonate.more.page;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.R;

/**
 * Rice-group page handler. what 1: info loaded, the apply entry shows unless arg1 (status) is 1,
 * then the page loads. what 2: loading failed, the retry view shows.
 */
class GroupHandler extends Handler {
	private Context context;
	private RiceGroupActivity activity;

	GroupHandler(Context context, RiceGroupActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// A reply can arrive after the user has left; changes to the views of a finishing activity
		// are skipped.
		if (activity.isFinishing()) {
			return;
		}
		switch (msg.what) {
		case 1:
			if (msg.arg1 == 1) {
				activity.hideApplyLayout();
			} else {
				RiceGroupActivity.showApplyLayout(activity);
			}
			RiceGroupActivity.runGroupUiTask(activity);
			break;
		case 2:
			activity.webView.setVisibility(View.GONE);
			activity.progressBar.setVisibility(View.GONE);
			activity.findViewById(R.id.ll_webload_fail).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
