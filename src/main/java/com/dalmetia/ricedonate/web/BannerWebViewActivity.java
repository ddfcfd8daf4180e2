/*
 * Shows a web page inside the app, taking its URL, share data and ids from the launching intent in
 * onCreate, then building the views, setting signed identity cookies for the app's own site and
 * loading the page. The web view client turns numbered page actions into native screens, shares,
 * title changes or image saves, but only while the current URL belongs to the app's site. The
 * chrome client drives the progress bar, the title and file uploads, whose pending callbacks wait
 * in fields until onActivityResult answers them. Share results arrive over EventBus and trigger
 * statistics uploads, and a delayed handler message shows a one-time guide bubble.
 */
package com.dalmetia.ricedonate.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.sign.SignUtil;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.program.comment2.CommentPage2;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.ShareTypeState;
import com.dalmetia.ricedonate.share.helper.SocialShare;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class BannerWebViewActivity extends MBaseWebViewActivity implements OnClickListener {    
	/**
	 * Created at the end of onCreate; message 99 shows the guide and message 100 hides it.
	 */
	private BannerHandler handler;
	private ProgressBar progressBar = null;
	private TextView titleView;
	private Button backButton;
	private ImageView shareButton;
	private ImageView commentButton;
	/**
	 * Taken from the "jump_back_name" extra; when it is one of the four names in isFixedTitle, the
	 * bar shows it and page titles are ignored.
	 */
	private String jumpBackName = "";
	/**
	 * Only filled when no "web_url" extra is given; it is then the key for looking up the URL in
	 * the app preferences.
	 */
	private String urlPrefKey = "";
	/**
	 * Replaced in onCreate either by the "web_url" extra or by the stored preference value, which
	 * falls back to this same default.
	 */
	private String webUrl = "http://www.charity-app.example";
	private LinearLayout loadFailLayout;
	private TextView retryButton;
	public String extraTitle = "";
	public String extraSummary = "";
	public String extraImageUrl = "";
	public String extraShareUrl = "";
	/**
	 * bannerId and dynamicId use 0 for absent; a non-zero value turns on the comment button, the
	 * comment-time records and the matching statistics upload.
	 */
	public int bannerId = 0;
	public int dynamicId = 0;
	/**
	 * Read from the "forward_module" extra; 20 and 21 pick a guide text, and 20, 21 and 28 pick
	 * the module name for dynamic statistics.
	 */
	public int forwardModule = 0;
	/**
	 * Seeded from the intent extras in onCreate and replaced when the page sends action 0; the
	 * share button always reads this field.
	 */
	private ShareInfo shareData;
	/**
	 * Single-file upload callback, answered for request code 1 and then cleared so the next
	 * chooser can be tracked.
	 */
	private ValueCallback<Uri> fileCallback;
	/**
	 * Multi-file upload callback, answered for request code 2 and then cleared.
	 */
	private ValueCallback<Uri[]> fileCallbacks;

	private boolean showBackButton = false;
	/**
	 * Lets the first load skip the network check; cleared inside the posted load runnable, so only
	 * retries are checked.
	 */
	private boolean isFirstLoad = true;
	private boolean isUrlLoading = false;
	private boolean hasLoadError = false;
	private String lastUid = "";
	/**
	 * Set once the guide's show animation ends, so a second showGuide call in the same activity
	 * does nothing.
	 */
	private boolean guideShown = false;
	private View guideLayout;

	
	/**
	 * Web view client that reacts to page actions and to load failures.
	 */
	final class BannerViewClient extends RiceDonateUrlClient {
		public BannerViewClient() {
			super();
		}
		
		@Override
		public void dispatchAction(int nAction, JSONObject jsonData) {
			// Actions are dropped when the view is gone or the page currently shown is not on the
			// app's own site, so other pages cannot open screens or read share data.
			if (webView == null || !AppUtils.isOwnSiteUrl(webView.getUrl())) {
				return;
			}
			switch (nAction) {
			case 0:
				parseShareData(jsonData);
				break;
			case 1:
				shareFromJson(jsonData);
				break;
			case 2:
				openProject(jsonData);
				break;
			case 3:
				openInBrowser(jsonData);
				break;
			case 4:
				openInstitution(jsonData);
				break;
			case 5:
				openUserMainFromJson(jsonData);
				break;
			case 6:
				openCommentByDynamic(jsonData);
				break;
			case 7:
				openCommentByBanner(jsonData);
				break;
			case 8:
				openCommentByProject(jsonData);
				break;
			case 9:
				setTitleFromJson(jsonData);
				break;
			case 10:
				openRegisterIfNeeded(jsonData);
				break;
			// Code 11 runs into the default branch after it, which only breaks, so it behaves like
			// a normal case.
			case 11:
				showSaveImageDialog(jsonData);
			default:
				break;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The page body is replaced through JavaScript with this markup before the native
			// error layout is shown.
			String errorHtml = "";
			view.loadUrl("javascript:document.body.innerHTML=\"" + errorHtml + "\"");
			showLoadError();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
				String host, String realm) {
			// An auth challenge is treated as a failed load, so the user sees the retry layout
			// instead of a login prompt.
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			showLoadError();
		}
	}

	/**
	 * Chrome client that drives the progress bar and title and starts the system picker for file
	 * inputs.
	 */
	final class BannerChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			
			// Below 100 the bar is shown with a floor of 20, so a report of 5 draws as 20 and the
			// bar never looks empty; at 100 it is hidden.
			if (newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				
				if (newProgress < 20) {
					newProgress = 20;
				}
				progressBar.setProgress(newProgress);
			} else {
				progressBar.setVisibility(View.GONE);
				Log.i("tracklog", "DetailWebChromeClient load ok!");
			}
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The title from the page replaces the bar text unless jumpBackName fixed it in
			// initViews.
			super.onReceivedTitle(view, title);
			if (!BannerWebViewActivity.this.isFixedTitle()) {
				BannerWebViewActivity.this.titleView.setText(title);
			}
		}
		
		@Override
		public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is kept until onActivityResult sees request code 2; returning true
            // tells the view the chooser was handled.
            fileCallbacks = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            BannerWebViewActivity.this.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"), 2);
            return true;
        }
		
        /**
         * Older upload hook without the override annotation; all three variants store the callback
         * and use request code 1.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            BannerWebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Unlike the other two variants, this one lets the picker offer any file type.
            i.setType("*/*");
            BannerWebViewActivity.this.startActivityForResult( Intent.createChooser( i, "File Chooser" ), 1 );
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        	fileCallback = uploadMsg;
        	Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        	i.addCategory(Intent.CATEGORY_OPENABLE);
        	i.setType("image/*");
            BannerWebViewActivity.this.startActivityForResult( Intent.createChooser( i, "File Chooser" ), 1 );
        }
	}
	
	/**
	 * Switches to the failure layout, whose retry button calls loadPage through onClick; the view
	 * changes run on the UI thread.
	 */
	private void showLoadError() {
		hasLoadError = true;
		try {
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
	
	/**
	 * The three comment openers differ only in the extra name that carries the page's "id" value;
	 * a missing or non-integer id is logged and nothing opens.
	 */
	private void openCommentByBanner(JSONObject jsonData) {
		try {
			Intent intent = new Intent(BannerWebViewActivity.this, CommentPage2.class);
			intent.putExtra("banner_id", jsonData.getInt("id"));
			startActivity(intent);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void openCommentByDynamic(JSONObject jsonData) {
		try {
			Intent intent = new Intent(BannerWebViewActivity.this, CommentPage2.class);
			intent.putExtra("dynamic_id", jsonData.getInt("id"));
			startActivity(intent);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void openCommentByProject(JSONObject jsonData) {
		try {
			Intent intent = new Intent(BannerWebViewActivity.this, CommentPage2.class);
			intent.putExtra("project_id", jsonData.getInt("id"));
			startActivity(intent);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void setTitleFromJson(final JSONObject jsonData) {
		try {
			// Sets the bar text directly, even when the title is fixed, so a later onReceivedTitle
			// may overwrite it for non-fixed titles.
			String title = jsonData.getString("title");
			titleView.setText(title);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void openRegisterIfNeeded(JSONObject jsonData) {
		try {
			// Only a payload with type "register" and a user for whom isSpecialUser is true opens
			// the register screen; any other payload is ignored.
			if ("register".equals(jsonData.optString("type"))) {
				if (AccountManager.getInstance().isSpecialUser()) {
					Intent intent = new Intent(activity, RegisterActivity.class);
					startActivity(intent);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void shareFromJson(final JSONObject jsonData) {
		// Parsed into a local, so sharing from the page never changes the shareData field used by
		// the share button.
		ShareInfo shareData = null;
		try {
			shareData = ShareInfo.parse(jsonData);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		if(null != shareData){
			try {
				// The page's "module" value is passed minus one; for example module 3 is handed to
				// the share screen as 2.
				int forwardModule = jsonData.getInt("module");
				SocialShare.openShareActivity(shareData.toShareBean(), BannerWebViewActivity.this,
						forwardModule-1);
			} catch (JSONException e) {
				DebugLog.logError(e.getMessage());
			}
		}
	}
	
	private void openInstitution(final JSONObject jsonData) {
		try {
			InstitutionNavigator.getInstance().openRequest(this, jsonData.getString("uid"));
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void openUserMainFromJson(final JSONObject jsonData) {
		try {
			openUserMainPage(jsonData.getString("uid"));
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void parseShareData(final JSONObject jsonData) {
		try {
			// If parsing throws, the earlier shareData, from the intent or a previous action,
			// stays in place.
			shareData = ShareInfo.parse(jsonData);
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void openProject(final JSONObject jsonData) {
		try {
			// After the native detail screen opens, the page load is stopped; a missing
			// "project_id" is logged and nothing opens.
			int projectId = jsonData.getInt("project_id");
			ProgramDetailLoader.getInstance().openDetail(this, projectId);
			webView.stopLoading();
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void openInBrowser(final JSONObject jsonData) {
		// Hands the "url" value to whatever app handles ACTION_VIEW, so the link leaves the in-app
		// view.
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(jsonData.getString("url")));
			startActivity(intent);
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void loadPage() {
		// The first call always loads; later calls, such as retries, show a toast and do nothing
		// while offline.
		if (!isFirstLoad && !AppUtils.isNetworkConnected(activity)) {
			ToastUtil.showMessage("网络连接失败，请检查网络");
		} else {
			// Posting to the view runs the load on the UI thread after the current work, once the
			// views from initViews are ready.
			webView.post(new Thread() {
				public void run() {
					isFirstLoad = false;
					webView.loadUrl(webUrl);
					String userAgent = webView.getSettings().getUserAgentString();
					// The app's version name is appended to the current user agent string after
					// the load is started.
					webView.getSettings().setUserAgentString(userAgent + " RiceDonate/" + AppUtils.getAppVersionName());
				}
			});
			// The failure layout is hidden and the bar reset right away, before the posted load
			// starts.
			webView.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			loadFailLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches the user's profile, then opens the user page with the profile stored in DataCache
	 * and passed by its returned id; every path dismisses the loading dialog.
	 */
	private void openUserMainPage(final String uid) {
		LoadingDialog.showLoading(this);
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("uid", uid);
		// The viewer's own uid is sent only when logged in.
		if (AccountManager.getInstance().isLoggedIn()) {
			para.put("my_uid", AccountManager.getInstance().getUid());
		}
		ApiClient.getInstance().sendRequest(316, para, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("用户数据获取错误");
				Log.i("tracklog", "Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Only an "error" of 0 counts as success; any other value, or a parse failure,
					// shows the same error toast.
					if (response.getInt("error") == 0) {
						LoadingDialog.dismissLoading();
						UserProfile userProfile = UserProfile.parse(response.getJSONObject("data"));
						Intent intent2 = new Intent(BannerWebViewActivity.this, UserMainActivity.class);
						intent2.putExtra("intent_key_datacache_id", DataCache.getInstance().save(userProfile));
						BannerWebViewActivity.this.startActivity(intent2);
						BannerWebViewActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						Log.i("tracklog", "Track Share Success data:" + response);
					} else {
						LoadingDialog.dismissLoading();
						ToastUtil.showMessage("用户数据获取错误");
						Log.i("tracklog", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					LoadingDialog.dismissLoading();
						ToastUtil.showMessage("用户数据获取错误");
					Log.i("tracklog", "Track 22222 Fail");
				}
			}
		});
	}
	
	/**
	 * Reports a share of this banner with the channel name as "s_sc"; nothing is sent when
	 * bannerId is 0.
	 */
	private void uploadBannerStat(String shareScene) {
		if (bannerId != 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("module", "banner");
			map.put("s_sc", shareScene);
			map.put("uid", AccountManager.getInstance().getUid());
			map.put("module_id", bannerId + "");
			ApiClient.getInstance().sendRequest(1702, map, new JsonResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.i("tracklog", "Track Statistics upload Fail");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						response.getInt("error");
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Reports a share of a dynamic; it returns without sending when dynamicId is 0 or
	 * forwardModule is not 20, 21 or 28, so dynamicId 7 with module 21 sends module
	 * "project_report" and module_id "7".
	 */
	private void uploadDynamicStat(String shareScene) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("s_sc", shareScene);
		map.put("uid", AccountManager.getInstance().getUid());
		if (dynamicId != 0) {
			map.put("module_id", dynamicId + "");
		} else {
			return;
		}

		if (forwardModule == 20) {
			map.put("module", "project_recent");
		} else if (forwardModule == 21) {
			map.put("module", "project_report");
		} else if (forwardModule == 28) {
			map.put("module", "project_open");
		} else {
			return;
		}
		
		ApiClient.getInstance().sendRequest(1703, map, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.i("tracklog", "Track Statistics upload Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					response.getInt("error");
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Runs guide messages while the referenced activity is still reachable and drops them once it
	 * has been collected.
	 */
	private class BannerHandler extends Handler {
		private WeakReference<BannerWebViewActivity> activityRef;
		
		BannerHandler(BannerWebViewActivity activity) {
			activityRef = new WeakReference<BannerWebViewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final BannerWebViewActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case 99:
					showGuide();
					break;
				case 100:
					hideGuide();
					break;
				}
			}
		}
	};

	/**
	 * Example: jumpBackName "动态" makes this true, so the bar keeps that text and page titles are
	 * ignored.
	 */
	private boolean isFixedTitle() {
		return "有新进展".equals(jumpBackName) || "执行完成".equals(jumpBackName) || "执行计划".equals(jumpBackName) || "动态".equals(jumpBackName);
	}
	
	/**
	 * Sets the uid, time in seconds and show_type cookies, then a sign cookie computed by SignUtil
	 * from a map of those same three values, so the site can check them together.
	 */
	private void setAuthCookies() {
		setCookie(this, webUrl, "uid=" + AccountManager.getInstance().getUid());
		setCookie(this, webUrl, "time=" + System.currentTimeMillis() / 1000L);
		setCookie(this, webUrl, "show_type=internal");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("show_type", "internal");
		map.put("time", "" + System.currentTimeMillis() / 1000L);
		map.put("uid", AccountManager.getInstance().getUid());
		setCookie(this, webUrl, "sign=" + SignUtil.sign(map, "SIGN_SECRET_PLACEHOLDER"));
	}
	
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					BannerWebViewActivity.this.finish();
				}
			}
		});
		if (showBackButton) {
			findViewById(R.id.rl_back_webview).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.tv_back_webview).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					BannerWebViewActivity.this.finish();
				}
			}
		});
		findViewById(R.id.tv_close_webview).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BannerWebViewActivity.this.finish();
			}
		});
		titleView = (TextView) findViewById(R.id.title);
		
		// A non-fixed title starts empty and is filled from the page by onReceivedTitle.
		if (isFixedTitle()) {
			titleView.setText(jumpBackName);
		} else {
			titleView.setText("");
		}
		titleView.setSingleLine(true);
		titleView.setEllipsize(TruncateAt.END);
		titleView.setMaxWidth(DensityUtil.dip2px(102.0F));

		// JavaScript, file access and DOM storage are turned on for the pages this activity shows;
		// mixed content gets compatibility mode on API 21 and up.
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);// 滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// Both clients must be set before loadPage runs, or progress, titles, page actions and
		// error handling would be lost.
		webView.setWebChromeClient(new BannerChromeClient());
		webView.setWebViewClient(new BannerViewClient());
		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);

		shareButton = (ImageView) findViewById(R.id.iv_share_btn);
		// Both the share and comment buttons default to visible when their extras are absent;
		// onCreate later resets the comment button from the ids.
		if (getIntent().getBooleanExtra("has_share", true)) {
			shareButton.setVisibility(View.VISIBLE);
		} else {
			shareButton.setVisibility(View.GONE);
		}
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("sharelog", "s:" + shareData.title);
				// shareData is never null here because onCreate creates it; a share with an empty
				// title only shows a toast.
				if (shareData.isTitleEmpty()) {
					ToastUtil.showMessage("没有分享数据");
				} else {
					try {
						SocialShare.showShareDialog(shareData.toShareBean(), activity);
					} catch (Exception e) {
						Log.e("err", "e:" + e);
					}
				}
			}
		});
		
		commentButton = (ImageView) findViewById(R.id.iv_comment_btn);
		if (getIntent().getBooleanExtra("has_comment", true)) {
			commentButton.setVisibility(View.VISIBLE);
		} else {
			commentButton.setVisibility(View.GONE);
		}
		commentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openCommentPage();
			}
		});

		loadFailLayout = (LinearLayout) findViewById(R.id.ll_webload_fail);
		retryButton = (TextView) findViewById(R.id.tv_click_try_again_webload);
		retryButton.setOnClickListener(this);

		bindLongClickSave();
		// identity cookies are only set for the app's own domain
		if (AppUtils.isOwnSiteUrl(webUrl)) {
			setAuthCookies();
		}
	}
	/**
	 * Records the open time under each non-zero id, resets the button icon to its normal state and
	 * opens comments for the banner and/or dynamic.
	 */
	private void openCommentPage() {
		if (bannerId != 0) {
			saveLastCommentTime(bannerId + "", System.currentTimeMillis());
		}
		if (dynamicId != 0) {
			saveLastCommentTime(dynamicId + "", System.currentTimeMillis());
		}
		commentButton.setImageResource(R.drawable.ic_top_bar_message_normal);
		Intent intent = new Intent(BannerWebViewActivity.this, CommentPage2.class);
		if (bannerId != 0) {
			intent.putExtra("banner_id", bannerId);
		}
		if (dynamicId != 0) {
			intent.putExtra("dynamic_id", dynamicId);
		}
		startActivity(intent);
	}
	
	private void saveLastCommentTime(String id, long time) {
		// Each id gets its own preference file; for example id 42 writes the time under key
		// "last_comment_time" in file "last_comment_time_42".
		String prefName = "last_comment_time_" + id;  
		SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		prefs.edit().putLong("last_comment_time", time).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.faq_webview);
		
		// A non-empty "web_url" extra wins; otherwise "url_name" names the stored URL, with the
		// default address used when it is missing.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("web_url"))) {
			webUrl = getIntent().getStringExtra("web_url");
		} else {
			urlPrefKey = getIntent().getStringExtra("url_name");
			SharedPreferences prefs = DonateApplication.getInstance().getSharedPreferences("rice_donate_pref", Context.MODE_PRIVATE);
			webUrl = prefs.getString(urlPrefKey, "http://www.charity-app.example");
		}
		bannerId = getIntent().getIntExtra("banner_id", 0);
		dynamicId = getIntent().getIntExtra("dynamic_id", 0);
		showBackButton = getIntent().getBooleanExtra("has_close", false);
		// Share data from the extras is the fallback until the page sends its own through action
		// 0; the weibo fields are set only when their extras exist.
		shareData = new ShareInfo();
		shareData.title = getIntent().getStringExtra("share_title");
		shareData.summary = getIntent().getStringExtra("share_summary");
		shareData.imgUrl = getIntent().getStringExtra("share_img_url");
		shareData.url = getIntent().getStringExtra("share_url");
		if (getIntent().hasExtra("share_weibo_summary")) {
			shareData.weiboSummary = getIntent().getStringExtra("share_weibo_summary");
		}
		if (getIntent().hasExtra("share_weibo_img_url")) {
			shareData.imgUrlWeibo = getIntent().getStringExtra("share_weibo_img_url");
		}
		jumpBackName = getIntent().getStringExtra("jump_back_name");
		forwardModule = getIntent().getIntExtra("forward_module", 0);
		
		// Every intent value above must be read first, because initViews uses showBackButton,
		// jumpBackName and webUrl, and loadPage needs the views it builds.
		initViews();
		
		loadPage();
		
		// This overrides the "has_comment" extra set in initViews: the comment button shows
		// exactly when a banner or dynamic id is present.
		if (bannerId != 0 || dynamicId != 0) {
			((ImageView)findViewById(R.id.iv_comment_btn)).setVisibility(View.VISIBLE);
		} else {
			((ImageView)findViewById(R.id.iv_comment_btn)).setVisibility(View.GONE);
		}
		
		// The welcome dialog is queued when the extra is false, and the stored flag is set first
		// so it is recorded as shown.
		if (!getIntent().getBooleanExtra("has_show_tree_hole_help", true)) {
			PrefsUtil.putBoolean2("tree_hole", "has_show_tree_hole_help", true);
			DialogManager.getInstance().enqueue(new RiceAlertDialog.Builder(BannerWebViewActivity.this).
					setTitle("欢迎来到米树洞").
					setIconRes(R.drawable.dialog_tree_hole_first).
					setMessage("米树洞是一个记录成长的地方。发表树洞被「精选」即可获得米粒并点亮徽章，参与活动话题还有更多奖励。").
					setPositiveButton("好的", (DialogInterface.OnClickListener) null).
					create());
		}
		// Registration lets the onEventMainThread methods receive share results; onDestroy
		// unregisters.
		EventBus.getDefault().register(BannerWebViewActivity.this);
		handler = new BannerHandler(this);
		// The guide check runs 200 ms after creation through the handler.
		handler.sendMessageDelayed(handler.obtainMessage(99), 200);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_click_try_again_webload:
				loadPage();
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.resumeTimers();
		webView.onResume();
	}
	
	/**
	 * The save runs on a new thread so the download does not block the UI thread.
	 */
	private void showSaveImageDialog(final JSONObject data) {
		new SelectDialog(BannerWebViewActivity.this).
		addButton(0, "保存照片", new DialogInterface.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {
					public void run() {
						saveImage(data);
					}
				}).start();
	        }
		}).buildContent().show();
	}
	
	private void saveImage(JSONObject jsonData) {
		String toast = "保存失败！";
		try {
			String url = jsonData.optString("img_url");
			// Saves into the Download folder of external storage under the current millisecond
			// count plus ".jpg", creating the folder if needed.
			String picPath = Environment.getExternalStorageDirectory().toString() + "/Download";
			String fileName = picPath + "/" + new Date().getTime() + ".jpg";
			File path = new File(picPath);
			if (!path.exists()) {
				path.mkdirs();
			}
			boolean flag = AppUtils.downloadImageAsJpeg(url, fileName);
			if (flag) {
				toast = "保存成功！";
			}
			// The media scan broadcast is sent whether or not the download succeeded; only the
			// toast text depends on the result.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File file = new File(fileName);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			sendBroadcast(intent);
		} catch (Exception e) {
			toast = "保存失败！";
			DebugLog.logError(e.getMessage());
		}
		ToastUtil.showMessage(toast);
	}
	
	private void hideGuide() {
		// Shrinks the bubble toward a point at 95% of its width on its top edge over 250 ms, then
		// marks it invisible; fill-after keeps it shrunk until then.
		if (guideLayout.getVisibility() == View.VISIBLE) {
			ScaleAnimation anim = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.95F, Animation.RELATIVE_TO_SELF, 0.0F);
			anim.setDuration(250);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setFillAfter(true);
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					guideLayout.setVisibility(View.INVISIBLE);
				}
			});
			guideLayout.startAnimation(anim);
		}
	}
	private void showGuide() {
		guideLayout = findViewById(R.id.ll_guide);
		// Only modules 20 and 21 read the stored flag, so for any other module the guide never
		// shows.
		boolean hasTipShown = true;
		
		if (forwardModule == 20) {
			// The flag key joins "guile" and the module number, for example "guile20", and is kept
			// per module in the "webview" preferences.
			hasTipShown = PrefsUtil.getBoolean2("webview", "guile" + forwardModule, false);
			((TextView)findViewById(R.id.tv_guide_content)).setText("项目进展一切顺利！点击右上角和朋友们分享一下吧~");
		}
		if (forwardModule == 21) {
			hasTipShown = PrefsUtil.getBoolean2("webview", "guile" + forwardModule, false);
			((TextView)findViewById(R.id.tv_guide_content)).setText("你捐赠的米已经变成沉甸甸的物资了，快分享你的喜悦吧~");
		}

		if (!hasTipShown && !guideShown) {
			findViewById(R.id.tv_guide_ok).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideGuide();
				}
			});
			// Grows the bubble from that same top-edge point; when the animation ends it is marked
			// visible and a hide is scheduled 10 seconds later.
			ScaleAnimation anim = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.95F, Animation.RELATIVE_TO_SELF, 0.0F);
			anim.setDuration(250);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					guideLayout.setVisibility(View.VISIBLE);
					guideShown = true;
					handler.sendMessageDelayed(handler.obtainMessage(100), 10000);
				}
			});
			guideLayout.startAnimation(anim);
			// The flag is stored as soon as the animation starts, so the guide is shown at most
			// once per module even if the activity closes early.
			PrefsUtil.putBoolean2("webview", "guile" + forwardModule, true);
		}
	}
	/**
	 * Appends a root path and the fixed domain attribute, so "uid=1" is stored as "uid=1; path=/;
	 * " plus that domain, then syncs the cookie store.
	 */
	public void setCookie(Context context, String url, String value) {  
		String m_noDominName = "domain=.charity-app.example";  
		value = value + "; path=/; " + m_noDominName;  
		CookieSyncManager.createInstance(context);  
		CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.setAcceptCookie(true);  
		cookieManager.setCookie(url, value);  
		CookieSyncManager.getInstance().sync();  
	}

	@Override
	protected void onPause() {
		super.onPause();
		// pauseTimers and resumeTimers act on all web views in the process, so JavaScript timers
		// stop while this screen is in the background.
		webView.pauseTimers();
		webView.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cache is cleared and the view destroyed before EventBus is unregistered.
		webView.clearCache(true);
		webView.destroy();
		EventBus.getDefault().unregister(BannerWebViewActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 answers the single-file callback: a null intent cancels with null,
		// otherwise the chosen content Uri is turned into a file Uri through the MediaStore data
		// column when possible.
		if (requestCode == 1) {
			if (null != fileCallback) {
				if (intent == null) {
					fileCallback.onReceiveValue(null);
					fileCallback = null;
					return;
				}
				try {
					// A non-OK result gives a null Uri here; the query then fails and the catch
					// answers the callback with null.
					Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(result, proj, null, null, null);
					if (cursor == null) {
						fileCallback.onReceiveValue(result);
						fileCallback = null;
						return;
					}
					String sdCardFilePath = "";
		            //将光标移至开头 ，这个很重要，不小心很容易引起越界
		            if (cursor.moveToFirst()) {
		                //获得用户选择的图片的索引值
		                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		                //最后根据索引值获取图片路径
		                sdCardFilePath = cursor.getString(column_index);
		            }
		            // With no path, the raw Uri is passed on; with a path, a file Uri such as one
		            // for /sdcard/x.jpg replaces it.
		            if (sdCardFilePath == null) {
		            	fileCallback.onReceiveValue(result);
						fileCallback = null;
						return;
		            }
					File file = new File(sdCardFilePath);
					result = Uri.fromFile(file);
					cursor.close();
					fileCallback.onReceiveValue(result);
					fileCallback = null;
				} catch (Exception e) {
					Log.e("err", "WebView Upload Image Fail:" + e);
					fileCallback.onReceiveValue(null);
					fileCallback = null;
					return;
				}
			}
		} else if (requestCode == 2) {
			if (null != fileCallbacks) {
				if (intent == null) {
					fileCallbacks.onReceiveValue(null);
					fileCallbacks = null;
					return;
				} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					Uri[] results = null;					
					if (resultCode == Activity.RESULT_OK && intent != null) {
	                    String dataString = intent.getDataString();
	                    ClipData clipData = intent.getClipData();
	                    if (clipData != null) {
	                        results = new Uri[clipData.getItemCount()];
	                        for (int i = 0; i < clipData.getItemCount(); i++) {
	                            ClipData.Item item = clipData.getItemAt(i);
	                            results[i] = item.getUri();
	                        }
	                    }
	                    // When both are present, the single data string replaces the clip data
	                    // list, so one Uri is returned.
	                    if (dataString != null) {
	                        results = new Uri[] { Uri.parse(dataString) };
	                    }
	                }
					fileCallbacks.onReceiveValue(results);
					fileCallbacks = null;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first walks the web history and closes the screen only when there is none, like the
		// two back buttons in the title bar.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * EventBus calls methods with this name on the main thread; a share type of -1 means no
	 * channel, so nothing is reported.
	 */
	public void onEventMainThread(final ShareTypeState state) {
		if(SocialShare.getShareType() != -1){
			uploadBannerStat(SocialShare.getCurrentChannelName());
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(final ShareTypeEvent state) {
		if(SocialShare.getShareType() != -1){
			uploadDynamicStat(SocialShare.getCurrentChannelName());
		}
	}
}
