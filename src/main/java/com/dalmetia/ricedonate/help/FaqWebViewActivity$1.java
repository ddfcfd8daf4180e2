/*
 * Back-button listener: it steps the activity's web view back one page when history exists,
 * otherwise it finishes the activity.
 */
package com.dalmetia.ricedonate.help;

import android.view.View;

class FaqWebViewActivity$1 implements View.OnClickListener{
	
	private FaqWebViewActivity activity;
	
	FaqWebViewActivity$1(FaqWebViewActivity activity) {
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
