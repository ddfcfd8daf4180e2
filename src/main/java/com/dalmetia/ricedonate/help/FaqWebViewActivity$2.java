/*
 * Listener for the secondary back text, with the same logic: it goes back in web view history if
 * possible, otherwise it finishes the activity.
 */
package com.dalmetia.ricedonate.help;

import android.view.View;

class FaqWebViewActivity$2 implements View.OnClickListener{
	
	private FaqWebViewActivity activity;
	
	FaqWebViewActivity$2(FaqWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.webView.canGoBack()) {
			activity.webView.goBack();
		} else {
			activity.finish();
		}
	}
}
