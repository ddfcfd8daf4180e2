/*
 * Shows the check-in rule page in a WebView, loading the URL passed as url_key and finishing at
 * once when it is empty. reload resets the progress bar, hides the failure layout and posts
 * ReloadRunnable to the WebView. onCreate calls reload first, and the failure layout's
 * ReloadClickListener calls it again. CheckinWebChromeClient and CheckinWebViewClient receive the
 * activity.
 */
package com.dalmetia.ricedonate.other.checkin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;

public class CheckinRuleActivity extends MBaseActivity implements OnClickListener {
	public WebView webView = null;
	String url = "";

	ProgressBar progressBar = null;
	boolean loadFailed;

	/**
	 * Needs webView and progressBar assigned by onCreate. The load is posted, so the view changes
	 * below are applied before it runs.
	 */
	final void reload() {
		webView.post(new ReloadRunnable(this));
		webView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}

	/**
	 * Switches to the failure views on the main thread, so callers on other threads can use it;
	 * any exception from posting is ignored.
	 */
	static void onLoadFailed(CheckinRuleActivity activity) {
		try {
			activity.runOnUiThread(new LoadFailedRunnable(activity));
		} catch (Exception e) {}
	}

	@Override
	public void onBackPressed() {
		// Back moves through web history only while the page is visible, not marked failed and has
		// history. Otherwise it leaves with the slide animation.
		if ((webView != null) && (!loadFailed) && (webView.getVisibility() == View.VISIBLE) && (webView.canGoBack())) {
			webView.goBack();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_rule_page);

		url = getIntent().getStringExtra("url_key");
		if(TextUtils.isEmpty(url)){
			Toast.makeText(this, "抱歉，数据错误", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.title)).setText("返回");
		findViewById(R.id.btn_back).setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);
		webView = (WebView) findViewById(R.id.webview);
		// With the cache off, the rule page is fetched fresh on each load, and JavaScript is
		// enabled for it.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();
		webView.setWebChromeClient(new CheckinWebChromeClient(this));
		webView.setWebViewClient(new CheckinWebViewClient(this));
		findViewById(R.id.ll_webload_fail).setOnClickListener(new ReloadClickListener(this));
		reload();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key and checks only web history, without the loadFailed and visibility
		// tests of onBackPressed. It finishes without the slide animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
