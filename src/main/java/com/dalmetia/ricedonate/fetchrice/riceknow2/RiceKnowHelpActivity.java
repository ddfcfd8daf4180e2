package com.dalmetia.ricedonate.fetchrice.riceknow2;

import android.os.Bundle;

import com.dalmetia.ricedonate.web.FaqWebViewActivity;

/**
 * Help page of 米知 (the daily quiz), opened from the title bar of RiceKnowActivity2: the
 * server's FAQ page for it (setting faq_rice_daily_url), shown in the FAQ web screen under the
 * title "米知帮助", as the older quiz screen opened it.
 */
public class RiceKnowHelpActivity extends FaqWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url_name", "faq_rice_daily_url");
		super.onCreate(savedInstanceState);
	}
}
