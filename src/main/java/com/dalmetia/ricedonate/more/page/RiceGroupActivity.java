/*
 * Shows the rice group page in a WebView, along with an apply row that leads logged-in users to
 * the contact address form. Loading starts with loadGroupInfo, which sends request 804 with the
 * user id; GroupInfoCallback handles the reply. The static helpers take the activity as an
 * argument and drive the page: reloadPage restarts the web load, showApplyLayout and
 * hideApplyLayout toggle the apply row, and onApplySuccess and onApplyFail report the result. The
 * back button and the back key both step back through web history before finishing.
 */
package com.dalmetia.ricedonate.more.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.more.ContactAddressActivity;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.torletor.demo.frame.SocialShareHelper;

import java.util.HashMap;

public class RiceGroupActivity extends MBaseActivity implements OnClickListener {
	private Button btnBack;
	LinearLayout applyLayout;
	WebView webView = null;
	String homeUrl = "http://www.charity-portal.example";

	ProgressBar progressBar = null;

	Handler handler;
	ShareInfo programInfo;

	SocialShareHelper shareHelper;

	/**
	 * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise.
	 * Any exception from the call is ignored.
	 */
	static void runGroupUiTask(RiceGroupActivity activity) {
		try {
			activity.runOnUiThread(new GroupUiTask(activity));
		} catch (Exception e) {
		}
	}

	final void hideApplyLayout() {
		applyLayout.setVisibility(View.GONE);
	}

	final void loadGroupInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(804, params,
				new GroupInfoCallback(this));
	}

	static void showApplyLayout(RiceGroupActivity activity) {
		activity.applyLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The load itself is posted to the WebView's queue and runs after this method returns. The
	 * other changes happen at once: the WebView shows, the progress bar resets to 0, and the
	 * failure view hides.
	 */
	static void reloadPage(RiceGroupActivity activity) {
		activity.webView.post(new WebLoadTask(activity));
		activity.webView.setVisibility(View.VISIBLE);
		activity.progressBar.setProgress(0);
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}

	/**
	 * A successful application also hides the apply row.
	 */
	static void onApplySuccess(RiceGroupActivity activity) {
		ToastHelper.showToast(activity, "申请成功", false);
		activity.hideApplyLayout();
	}

	static void onApplyFail(RiceGroupActivity activity) {
		ToastHelper.showToast(activity, "申请失败", false);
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
			break;
		case R.id.ll_apply:
			// Only logged-in users reach the form, which opens with "is_rice_group" set. Others
			// get a toast asking them to log in.
			if (!AccountManager.getInstance().isLoggedOut()) {
				Intent intent = new Intent(this, ContactAddressActivity.class);
				intent.putExtra("is_rice_group", true);
				startActivity(intent);
			} else {
				ToastHelper.showToast(this, "申请米友团请先登录", false);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rice_group);

		handler = new GroupHandler(this, this);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("米友团");

		applyLayout = (LinearLayout) findViewById(R.id.ll_apply);
		applyLayout.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		// With caching off, each load goes to the network; with JavaScript on, page scripts can
		// run.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();

		webView.setWebChromeClient(new GroupChromeClient(this));
		webView.setWebViewClient(new GroupWebViewClient(this));

		// Tapping the failure view retries from the group info request, not just the web load.
		findViewById(R.id.ll_webload_fail).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						loadGroupInfo();
					}
				});

		loadGroupInfo();
		
		shareHelper = new SocialShareHelper();
		shareHelper.attachActivity(this);
	}

	/**
	 * Consumes the back key, which walks web history before finishing; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键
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
