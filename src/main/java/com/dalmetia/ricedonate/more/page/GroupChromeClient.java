/*
 * Mirrors the web view's load progress, 0 to 100, on the activity's progress bar.
 */
package com.dalmetia.ricedonate.more.page;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Moves the rice-group page's progress bar and hides it once the page is loaded.
 */
class GroupChromeClient extends WebChromeClient {
	private RiceGroupActivity activity;

	GroupChromeClient(RiceGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		activity.progressBar.setProgress(newProgress);
		// At 100 the bar is hidden; nothing here shows it again on a later load.
		if (newProgress >= 100) {
			activity.progressBar.setVisibility(View.GONE);
		}
		super.onProgressChanged(view, newProgress);
	}
}
