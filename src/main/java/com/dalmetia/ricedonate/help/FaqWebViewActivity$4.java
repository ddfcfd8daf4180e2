/*
 * Listener on the load-failure panel that retries through the activity's loadWebPage, which also
 * hides the panel again.
 */
package com.dalmetia.ricedonate.help;

import android.view.View;

class FaqWebViewActivity$4 implements View.OnClickListener{
	
	private FaqWebViewActivity activity;
	
	FaqWebViewActivity$4(FaqWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.loadWebPage();
		
	}
}
