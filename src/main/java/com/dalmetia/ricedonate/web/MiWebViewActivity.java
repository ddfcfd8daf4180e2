/*
 * Hosts a single WebView page with its own back, close and retry controls. onCreate picks the
 * start address from the intent or from a preference entry. It then builds the views before
 * loading, because loadHomePage and both clients use the fields that initViews fills.
 * ProgressChromeClient drives the progress bar, and WebViewEventClient swaps the page for the
 * failure layout on load errors. WebViewEventClient also watches navigation for a login callback
 * address whose fragment carries a user id and token, which are returned to the caller through
 * setResult.
 */
package com.dalmetia.ricedonate.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;

import org.json.JSONObject;

/**
 * 展示常见问题界面
 */
public class MiWebViewActivity extends MBaseActivity implements OnClickListener {
	private WebView webView;
	private ProgressBar progressBar = null;
	private LinearLayout loadFailLayout;
	private TextView retryText;
	private Button backButton;
	private String title = "";
	private String urlName = "";
	/**
	 * onCreate always replaces this value, and the preference lookup there falls back to the same
	 * address.
	 */
	private String homeUrl = "http://www.charity-portal.example";
	private boolean hasClose = false;

	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		// The header back button steps back through WebView history first and only closes the
		// activity when no history is left; the text back link and the hardware back key follow
		// the same rule.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
		((TextView) findViewById(R.id.title)).setText(title + "");

		findViewById(R.id.tv_back_webview).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (webView.canGoBack()) {
							webView.goBack();
						} else {
							finish();
						}
					}
				});

		// Close always finishes at once and skips any remaining history.
		findViewById(R.id.tv_close_webview).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		webView = (WebView) findViewById(R.id.webview);
		// Pages are fetched fresh each time with JavaScript on, so a retry never shows a cached
		// copy.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new WebViewEventClient());
		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);
		loadFailLayout = (LinearLayout) findViewById(R.id.ll_webload_fail);
		retryText = (TextView) findViewById(R.id.tv_click_try_again_webload);
		retryText.setOnClickListener(this);
		// The share and comment icons appear only when the caller passes is_commit as true;
		// otherwise they are removed from the layout entirely.
		if (getIntent().getBooleanExtra("is_commit", false)) {
			((ImageView) findViewById(R.id.iv_share_btn))
					.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.iv_comment_btn))
					.setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.iv_share_btn))
					.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.iv_comment_btn))
					.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置webView的HomePage
	 */
	private void loadHomePage() {
		// The load is posted to the WebView's queue, so it runs on the UI thread after the current
		// work; the app version is appended to the user agent in the same step.
		webView.post(new Thread() {
			@Override
			public void run() {
				webView.loadUrl(homeUrl);
				String ua = webView.getSettings().getUserAgentString();
				webView.getSettings().setUserAgentString(
						ua + " RiceDonate/" + AppUtils.getAppVersionName());
			}
		});
		// These resets run at once, so a retry after showLoadError brings back the WebView and a
		// progress bar starting at zero, and hides the failure layout.
		webView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		loadFailLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示加载错误页面
	 */
	private void showLoadError() {
		try {
			// Client callbacks can arrive while a load is in progress, so the swap is run on the
			// UI thread; stopping the load first ends the failed request before the WebView is
			// hidden.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.stopLoading();
					webView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					loadFailLayout.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Only the retry text is registered with this listener, and it reloads homeUrl from the
		// start.
		case R.id.tv_click_try_again_webload:
			loadHomePage();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_webview);
		// An explicit web_url takes precedence; otherwise url_name selects a key in the
		// rice_donate_pref preferences, and a missing key gives the built-in address.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("web_url"))) {
			homeUrl = getIntent().getStringExtra("web_url");
		} else {
			if (getIntent().hasExtra("url_name")) {
				urlName = getIntent().getStringExtra("url_name");
			}
			homeUrl = DonateApplication
					.getInstance()
					.getSharedPreferences("rice_donate_pref", Context.MODE_PRIVATE)
					.getString(urlName, "http://www.charity-portal.example");
		}
		// The order matters here: title must be read before initViews writes it into the header,
		// and initViews must create webView before loadHomePage uses it.
		title = getIntent().getStringExtra("jump_back_name");
		hasClose = getIntent().getBooleanExtra("has_close", false);
		initViews();
		loadHomePage();
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Returning true consumes the back key, so the default handling does not also finish the
		// activity after goBack.
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCoder, event);
	}

	final class ProgressChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// While progress is below 100 the bar stays visible and never shows less than 20, so 5
			// displays as 20 and 60 as 60; reaching 100 hides the bar.
			if (progress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				if (progress < 20) {
					progress = 20;
				}
				progressBar.setProgress(progress);
			} else {
				progressBar.setVisibility(View.GONE);
				Log.i("webdebug", "DetailWebChromeClient load ok!");
			}
		}
	}

	final class WebViewEventClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Both a network error and an HTTP authentication request end in the failure layout;
			// no credentials are supplied here.
			super.onReceivedError(view, errorCode, description, failingUrl);
			showLoadError();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			showLoadError();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A navigation containing the partner login prefix is treated as a login result. Its
			// text after the prefix, for example userId=42&appToken=abc, becomes
			// {"userId":"42","appToken":"abc"}, and both values go back to the caller with
			// RESULT_OK.
			if (url.indexOf("http://www.login-partner.example/#") != -1) {
				String data = "{\""
						+ url.replace("http://www.login-partner.example/#",
								"").replace("&", "\",\"").replace("=", "\":\"")
						+ "\"}";
				try {
					JSONObject json = new JSONObject(data);

					Intent intent = new Intent();
					intent.putExtra("userId", json.getString("userId"));
					intent.putExtra("appToken", json.getString("appToken"));

					MiWebViewActivity.this.setResult(Activity.RESULT_OK,
							intent);
					MiWebViewActivity.this.finish();
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}
			}
			// Returning false lets the WebView load every address itself, including the login one.
			return false;
		}
	}
}
