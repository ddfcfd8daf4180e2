/*
 * Hosts a single web page in a WebView. onCreate picks a URL from the intent or from a preference
 * key, sets a title, configures the WebView, and then either loads the page directly or first
 * sends a token request. The numbered listener classes and the runnable and client classes each
 * receive this activity and reach back into its package-visible webView and loadWebPage. Back
 * navigation, from the buttons and from the hardware key, walks web history before finishing.
 * loadWebPage also serves as the retry path after a failed load.
 */
package com.dalmetia.ricedonate.help;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;

import java.net.URL;
import java.util.HashMap;

public class FaqWebViewActivity extends MBaseActivity {
	
	WebView webView;
	ProgressBar progressBar = null;
	private Button backButton;
	private String jumpBackName = "";
	private String urlName = "";
	String url = "http://www.charity.example";
	private boolean hasClose = false;

	static void access$2600() {}

	/**
	 * Posts a UiRunnable built for the activity onto the UI thread; any exception from that call
	 * is dropped.
	 */
	static void access$2700(FaqWebViewActivity activity) {
		try {
			activity.runOnUiThread(new UiRunnable(activity));
		} catch (Exception e) {}
	}

	/**
	 * Appends a token parameter only when the host matches the pattern. The regex needs at least
	 * one label before the domain, so the bare domain itself gets no token. A URL with no "?"
	 * gains "?token=abc", and one that already has a query gains "&token=abc". A malformed URL
	 * makes the URL constructor throw; the error is logged and the input is returned unchanged.
	 */
	static String appendToken(String url, String token) {
		try {
			URL host = new URL(url);
			if (host.getHost().matches(".*\\.charity\\.example")) {
				if (url.contains("?")) {
					url += "&token=" + token;
				} else {
					url += "?token=" + token;
				}
			}
		} catch (Exception e) {
			Log.e("err", "" + e);
		}
		return url;
	}

	final void loadWebPage() {
		// The load itself runs later through LoadWebPageRunnable on the view's queue, while the
		// view and a zeroed progress bar are shown at once. progressBar must already be assigned
		// when this is called.
		webView.post(new LoadWebPageRunnable(this));
		webView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_webview);
		// A non-empty web_url extra wins. Otherwise the url_name extra selects a key in the
		// rice_donate_pref preferences, and the default URL applies when that key is missing.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("web_url"))) {
			url = getIntent().getStringExtra("web_url");
		}else{
			
			if (getIntent().hasExtra("url_name")) {
				urlName = getIntent().getStringExtra("url_name");
			}
			url = DonateApplication.getInstance().getSharedPreferences("rice_donate_pref", Context.MODE_PRIVATE).getString(urlName, "http://www.charity.example");
		}
		jumpBackName = getIntent().getStringExtra("jump_back_name");
		hasClose = getIntent().getBooleanExtra("has_close", false);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new FaqWebViewActivity$1(this));
		
		if(hasClose){
			findViewById(R.id.rl_back_webview).setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.tv_back_webview).setOnClickListener(new FaqWebViewActivity$2(this));
		
		findViewById(R.id.tv_close_webview).setOnClickListener(new FaqWebViewActivity$3(this));
		
		TextView title = (TextView) findViewById(R.id.title);
		// Known preference keys map to fixed titles. Only when none matches does a non-empty
		// jump_back_name become the title; otherwise the layout's own title stays. When web_url
		// was supplied, urlName is never read from the intent, so only jump_back_name can set the
		// title.
		if (urlName.equals("about_url")) {
			title.setText("关于我们");
		} else if (urlName.equals("faq_boxing_clock_url")) {
			title.setText("闹钟提醒帮助");
		} else if (urlName.equals("faq_chat_url")) {
			title.setText("米聊聊帮助");
		} else if (urlName.equals("find_password_url")) {
			title.setText("忘记密码");
		} else if (urlName.equals("faq_walk_url")) {
			title.setText("米有氧帮助");
		} else if (urlName.equals("faq_rice_daily_url")) {
			title.setText("米知帮助");
		} else if (urlName.equals("user_protocol")) {
			title.setText("用户协议");
		} else if (urlName.equals("faq_url")) {
			title.setText("常见问题");
		} else if (urlName.equals("level_explain_url")) {
			title.setText("等级说明和米袋上限");
		} else if (urlName.equals("rocket_explain_url")) {
			title.setText("小火箭说明");
		} else if (urlName.equals("institution_score_explain_url")) {
			title.setText("组织评分说明");
		} else if (urlName.equals("applyfor_project_url")) {
			title.setText("项目申请");
		} else if (urlName.equals("faq_walk_xiaomi_url")) {
			title.setText("小米手环说明");
		} else if (urlName.equals("ricepartner_explain_url")) {
			title.setText("帮助");
		} else if (!TextUtils.isEmpty(jumpBackName)) {
			title.setText(jumpBackName);
		}

		webView = (WebView) findViewById(R.id.webview);

		// With caching off, each load fetches fresh content. JavaScript is enabled, which is why
		// onCreate carries the lint suppression.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();

		// Page progress and page events go to these client classes, which are built around this
		// activity so they can update its views.
		webView.setWebChromeClient(new ProgressWebChromeClient(this));
		webView.setWebViewClient(new PageWebViewClient(this));

		// Both branches below may call loadWebPage, which uses progressBar, so this assignment has
		// to come first.
		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);
		findViewById(R.id.ll_webload_fail).setOnClickListener(new FaqWebViewActivity$4(this));

		// When a token is needed, request 89 is sent with the account uid and the page load is
		// left to TokenCallback. Otherwise the page loads immediately.
		if (getIntent().getBooleanExtra("is_need_token", false)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", AccountManager.getInstance().getUid());
			RequestManager.getInstance().sendRequest(89, params, new TokenCallback(this));
		} else {
			loadWebPage();
		}
		// is_no_commit hides both the share and the comment icons; by default both are shown.
		if (getIntent().getBooleanExtra("is_no_commit", false)) {
			((ImageView) findViewById(R.id.iv_share_btn)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.iv_comment_btn)).setVisibility(View.GONE);
		} else {
			((ImageView) findViewById(R.id.iv_share_btn)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.iv_comment_btn)).setVisibility(View.VISIBLE);
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: it goes back in web history when possible and otherwise
        // finishes, so the superclass never receives it.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
             if (webView.canGoBack() == true) {
            	 webView.goBack();
              } else {
            	  finish();
              }
              return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
