/*
 * Close-text listener that finishes the activity outright, ignoring any web view history.
 */
package com.dalmetia.ricedonate.help;

import android.view.View;

class FaqWebViewActivity$3 implements View.OnClickListener{
	
	private FaqWebViewActivity activity;
	
	FaqWebViewActivity$3(FaqWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
