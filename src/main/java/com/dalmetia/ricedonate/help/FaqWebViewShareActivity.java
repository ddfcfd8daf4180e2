/*
 * Shows a help page in a WebView with a back control and a share button. The address comes from
 * the web_url extra or from rice_donate_pref via url_name. onCreate picks the title from a fixed
 * set of url_name keys, wires the Share chrome and web clients, and calls resetWebView.
 * resetWebView posts a ShareLoadRunnable and resets the progress bar and failure panel. Unlike the
 * banner page, there is no comment button, upload handling or event subscription.
 */
package com.dalmetia.ricedonate.help;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;

public class FaqWebViewShareActivity extends MBaseActivity {

	WebView webView;
	ProgressBar progressBar = null;

	private ImageView shareButton;

	ShareInfo shareInfo;

	// 分享帮助对象
	SocialShareHelper shareHelper;

	private String jumpBackName = "";

	private String urlName = "";

	private Button backButton;

	// 项目的默认首页
	String url = "http://www.donation-portal.example";

	/**
	 * Schedules a ShareUiRunnable on the UI thread; any exception from scheduling is caught and
	 * dropped.
	 */
	static void postToUiThread(FaqWebViewShareActivity activity) {
		try {
			activity.runOnUiThread(new ShareUiRunnable(activity));
		} catch (Exception e) {
		}
	}

	/**
	 * Only http and https pass, case-insensitively; a string with no scheme yields null and fails.
	 */
	private static boolean isWebUrl(String value) {
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * The ShareLoadRunnable is posted, so it runs after the progress bar is zeroed and the failure
	 * panel is hidden.
	 */
	final void resetWebView() {
		webView.post(new ShareLoadRunnable(this));
		webView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_webview);

		// A non-empty web_url that is not http or https leaves the default url; url_name is not
		// read in that case, so urlName stays "".
		String webUrl = getIntent().getStringExtra("web_url");
		if (!TextUtils.isEmpty(webUrl)) {
			if (isWebUrl(webUrl)) {
				url = webUrl;
			}
		} else {
			urlName = getIntent().getStringExtra("url_name");
			// Setting null to "" keeps the getString key and the equals checks below from getting
			// null.
			if (urlName == null) {
				urlName = "";
			}
			SharedPreferences shared = DonateApplication.getInstance().getSharedPreferences("rice_donate_pref", 0);
			url = shared.getString(urlName, "http://www.donation-portal.example");
		}

		shareInfo = new ShareInfo();

		shareInfo.title = getIntent().getStringExtra(
				"share_title");
		shareInfo.summary = getIntent().getStringExtra(
				"share_summary");
		shareInfo.imageUrl = getIntent().getStringExtra(
				"share_img_url");
		shareInfo.url = getIntent().getStringExtra("share_url");

		jumpBackName = getIntent().getStringExtra("jump_back_name");

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});

		// Known url_name keys map to fixed titles. Any other key uses jump_back_name only if it is
		// non-empty; otherwise the title set by the layout stays.
		TextView mTv = ((TextView) findViewById(R.id.title));
		if (urlName.equals("about_url")) {
			mTv.setText("关于我们");
		} else if (urlName.equals("faq_boxing_clock_url")) {
			mTv.setText("闹钟提醒帮助");
		} else if (urlName.equals("faq_chat_url")) {
			mTv.setText("米聊聊帮助");
		} else if (urlName.equals("find_password_url")) {
			mTv.setText("忘记密码");
		} else if (urlName.equals("user_protocol")) {
			mTv.setText("用户协议");
		} else if (urlName.equals("faq_walk_url")) {
			mTv.setText("米有氧帮助");
		} else if (urlName.equals("faq_url")) {
			mTv.setText("常见问题");
		} else {
			if(!TextUtils.isEmpty(jumpBackName)) {
				mTv.setText(jumpBackName);
			}
		}

		webView = (WebView) findViewById(R.id.webview);

		// Caching is off and JavaScript is on; file access is not changed here.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();

		webView.setWebChromeClient(new ShareChromeClient(this));
		webView.setWebViewClient(new ShareWebViewClient(this));

		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);

		// This page's share button uses id iv_share, not the iv_share_btn used by the banner page.
		shareButton = (ImageView) findViewById(R.id.iv_share);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					ShareUtil.share(shareHelper, shareInfo, FaqWebViewShareActivity.this);
				} catch (Exception e) {
					Log.e("err", "e:" + e);
				}
			}
		});

		// Tapping the failure panel retries the load.
		findViewById(R.id.ll_webload_fail).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetWebView();
					}
				});

		resetWebView();

		// shareHelper is set after the share listener is attached; the listener reads the field
		// when clicked.
		shareHelper = new SocialShareHelper();
		shareHelper.init(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				this.finish();
			}
			// Back navigates history first, then finishes.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
