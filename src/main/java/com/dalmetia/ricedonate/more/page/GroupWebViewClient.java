/*
 * Routes every link back into the same web view; on a load error it hides the web view and
 * progress bar and shows the fail layout.
 */
package com.dalmetia.ricedonate.more.page;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalmetia.ricedonate.R;

/**
 * Keeps links inside the rice-group page and shows the retry view when the page fails to load.
 */
class GroupWebViewClient extends WebViewClient {
	private RiceGroupActivity activity;

	GroupWebViewClient(RiceGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the link here and returning true keeps navigation inside this web view instead
		// of an outside browser.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		activity.webView.setVisibility(View.GONE);
		activity.progressBar.setVisibility(View.GONE);
		activity.findViewById(R.id.ll_webload_fail).setVisibility(View.VISIBLE);
	}
}
