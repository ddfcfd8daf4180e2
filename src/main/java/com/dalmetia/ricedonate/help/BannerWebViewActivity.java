/*
 * Shows a web page in a WebView screen with back, close, share and comment buttons around it. The
 * page address comes from the intent's web_url extra, or else from a preference entry named by the
 * intent. onCreate reads the intent extras into fields, wires the buttons, hands this activity to
 * BannerChromeClient and BannerWebClient, and calls showLoading, which posts a LoadUrlTask to the
 * WebView. The package-private methods that take a JSONObject read named fields from it and then
 * share, open a page or start a request. A result with request code 1 answers the pending
 * uploadCallback. EventBus registration follows the lifecycle: it is added in onCreate and
 * onResume and removed in onPause and onDestroy.
 */
package com.dalmetia.ricedonate.help;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.ValueCallback;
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
import com.dalmetia.ricedonate.framework.network.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.institution.page.InstitutionPageLauncher;
import com.dalmetia.ricedonate.program.comment.CommentPage;
import com.dalmetia.ricedonate.program.model.Program;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareUtils;
import com.dalmetia.ricedonate.program.page.ProgramPageLauncher;
import com.dalmetia.ricedonate.util.Logger;
import com.torletor.demo.frame.SocialShareHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerWebViewActivity extends MBaseActivity {
	
	private Button backButton;
	WebView webView;
	/**
	 * Pending callback for a file chosen for the page. onActivityResult gives it exactly one Uri
	 * or null and then clears it, so each callback is answered once.
	 */
	ValueCallback uploadCallback;
	ProgressBar progressBar = null;
	private String jumpBackName = "";
	/**
	 * Preference key used to look up the page address when the intent has no web_url.
	 */
	private String urlName = "";
	String webUrl = "http://www.charity.example";
	/**
	 * When bannerId is non-zero it takes precedence over dynamicId. The one in use names the
	 * comment-time preference and is the extra passed to CommentPage.
	 */
	int bannerId = 0;
	int dynamicId = 0;
	private ImageView shareButton;
	ShareInfo shareInfo;
	ImageView commentButton;
	private boolean hasClose = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The share helper sees every result first, whatever the request code, so its own
		// callbacks are handled before the file-picker branch.
		if (shareHelper != null) {
			shareHelper.handleActivityResult(requestCode, resultCode, intent);
		}
		if (requestCode == 1) {
			if (uploadCallback != null) {
				// A null intent means nothing was picked, but the callback must still be answered
				// and cleared.
				if (intent == null) {
					uploadCallback.onReceiveValue(null);
					uploadCallback = null;
				} else {
					try {
						Uri result = null;
						// The result stays null unless the picker returned RESULT_OK.
						if (intent != null && resultCode == RESULT_OK) {
							result = intent.getData();
						}
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						// Queries the MediaStore DATA column to turn a content Uri into a file
						// path. When the row holds a path, the callback gets a file Uri built from
						// that path instead of the content Uri.
						Cursor cursor = getContentResolver().query(result, filePathColumn, null, null, null);
						// With no cursor, the Uri is passed on unchanged.
						if (cursor == null) {
							uploadCallback.onReceiveValue(result);
							uploadCallback = null;
							return;
						} else {
							String picturePath = "";
							if (cursor.moveToFirst()) {
								int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
								picturePath = cursor.getString(columnIndex);
							}
							if (picturePath != null) {
								result = Uri.fromFile(new File(picturePath));
								cursor.close();
								uploadCallback.onReceiveValue(result);
								uploadCallback = null;
								return;
							} else {
								uploadCallback.onReceiveValue(result);
								uploadCallback = null;
								return;
							}
						}
					} catch (Exception e) {
						// Any failure during the lookup answers the callback with null and clears
						// it.
						Log.e("err", "WebView Upload Image Fail:" + e);
						uploadCallback.onReceiveValue(null);
						uploadCallback = null;
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_webview);
		// A non-empty web_url extra wins. Otherwise url_name is used as a key into
		// rice_donate_pref, with the default address when the key is absent.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("web_url"))) {
			webUrl = getIntent().getStringExtra("web_url");
		} else {
			urlName = getIntent().getStringExtra("url_name");
			SharedPreferences sharePref = DonateApplication.getInstance().getSharedPreferences("rice_donate_pref", Context.MODE_PRIVATE);
			webUrl = sharePref.getString(urlName, "http://www.charity.example");
		}
		bannerId = getIntent().getIntExtra("banner_id", 0);
		dynamicId = getIntent().getIntExtra("dynamic_id", 0);
		hasClose = getIntent().getBooleanExtra("has_close", false);
		shareInfo = new ShareInfo();
		shareInfo.title = getIntent().getStringExtra("share_title");
		shareInfo.summary = getIntent().getStringExtra("share_summary");
		shareInfo.imgUrl = getIntent().getStringExtra("share_img_url");
		shareInfo.url = getIntent().getStringExtra("share_url");
		// The Weibo fields are set only when their extras are present; otherwise ShareInfo keeps
		// whatever values it was created with.
		if (getIntent().hasExtra("share_weibo_summary")) {
			shareInfo.weiboSummary = getIntent().getStringExtra("share_weibo_summary");
		}
		if (getIntent().hasExtra("share_weibo_img_url")) {
			shareInfo.weiboImgUrl = getIntent().getStringExtra("share_weibo_img_url");
		}
		jumpBackName = getIntent().getStringExtra("jump_back_name");
		backButton = (Button) findViewById(R.id.btn_back);
		// Back walks the page history first and closes the screen only when there is no earlier
		// page.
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
		// The extra close bar appears only when has_close is true; its back link steps through
		// history and its close link finishes at once.
		if (hasClose) {
			findViewById(R.id.rl_back_webview).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.tv_back_webview).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
		findViewById(R.id.tv_close_webview).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(jumpBackName);
		webView = (WebView) findViewById(R.id.webview);
		// Caching is off, so each load fetches fresh. JavaScript is on for the page, and file
		// access is off.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();
		// A wide viewport plus overview mode make wide pages fit the screen width.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new BannerChromeClient(this));
		webView.setWebViewClient(new BannerWebClient(this));
		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);
		shareButton = (ImageView) findViewById(R.id.iv_share_btn);
		shareButton.setVisibility(View.VISIBLE);
		// Shares whatever shareInfo holds at click time, which updateShareInfo may have replaced
		// since onCreate.
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					ShareUtils.share(shareHelper, shareInfo, BannerWebViewActivity.this);					
				} catch (Exception e) {
					Log.e("err", "e:" + e);
				}
			}
		});
		commentButton = (ImageView) findViewById(R.id.iv_comment_btn);
		if (getIntent().getBooleanExtra("has_comment", false)) {
			commentButton.setVisibility(View.VISIBLE);
		}
		commentButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Records the visit time under the banner id, or under the dynamic id when
				// bannerId is 0, then resets the icon to its normal state.
				if (bannerId != 0) {
					saveLastCommentTime(bannerId + "", System.currentTimeMillis());
				} else {
					saveLastCommentTime(dynamicId + "", System.currentTimeMillis());
				}
				commentButton.setImageResource(R.drawable.ic_top_bar_message_normal);
				Intent intent = new Intent(BannerWebViewActivity.this, CommentPage.class);
				if (bannerId != 0) {
					intent.putExtra("banner_id", bannerId);
				} else {
					intent.putExtra("dynamic_id", dynamicId);
				}
				startActivity(intent);
			}
		});
		// Tapping the failure view retries the load.
		findViewById(R.id.ll_webload_fail).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
			}
		});
		showLoading();
		// shareHelper is assigned here, after the buttons are wired; their clicks run only after
		// onCreate returns, so it is set by then.
		shareHelper = new SocialShareHelper();
		shareHelper.init(this);
		// This overrides the has_comment choice above: the share and comment buttons are either
		// both hidden or both shown.
		if (getIntent().getBooleanExtra("is_no_commit", false)) {
			((ImageView) findViewById(R.id.iv_share_btn)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.iv_comment_btn)).setVisibility(View.GONE);
		} else {
			((ImageView) findViewById(R.id.iv_share_btn)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.iv_comment_btn)).setVisibility(View.VISIBLE);
		}
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Queues the URL load on the WebView, resets the progress bar to 0, and hides the failure
	 * view. It is used for both the first load and retries.
	 */
	final void showLoading() {
		webView.post(new LoadUrlTask(this));
		webView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}
	
	/**
	 * Each id gets its own preference file; for example, id 42 writes to last_comment_time_42
	 * under the key last_comment_time.
	 */
	final void saveLastCommentTime(String programId, long time) {
		SharedPreferences sharedPref = getSharedPreferences("last_comment_time_" + programId, Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		editor.putLong("last_comment_time", time).commit();
	}
	
	/**
	 * Moves UiUpdateTask onto the main thread so callers on other threads can update the views.
	 */
	void postUiUpdate() {
		try {
			runOnUiThread(new UiUpdateTask(this));
		} catch (Exception e) {
		}
	}
	
	/**
	 * On a JSONException the assignment never happens, so the previous shareInfo stays in use.
	 */
	void updateShareInfo(JSONObject object) {
		try {
			shareInfo = ShareInfo.fromJson(object);
		} catch (JSONException e) {
			Logger.log(e.getMessage());
		}
	}
	
	/**
	 * Does nothing unless both shareInfo and shareHelper exist. A missing or non-integer module is
	 * logged.
	 */
	void shareByModule(JSONObject object) {
		if (shareInfo != null && shareHelper != null) {
			try {
				int module = object.getInt("module");
				switch (module) {
				// 0 opens the share panel, 1 to 5 share straight to platform (module - 1)
				case 0:
					ShareUtils.share(shareHelper, shareInfo, this);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					// For example, module 3 shares to platform index 2 with shareInfo.url as the
					// link.
					ShareUtils.shareToPlatform(shareHelper, shareInfo, null, this, module - 1, shareInfo.url);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				Logger.log(e.getMessage());
			}
		}
	}
	
	void openProject(JSONObject object) {
		try {
			int projectId = object.getInt("project_id");
			ProgramPageLauncher.getInstance().open(this, projectId);
			// Loading is stopped once the program page has been opened.
			webView.stopLoading();
		} catch (Exception e) {
			Logger.log(e.getMessage());
		}
	}
	
	/**
	 * Hands the url field to any app that can view it. A missing field or no matching app is only
	 * logged.
	 */
	void openExternalUrl(JSONObject object) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(object.getString("url")));
			startActivity(intent);
		} catch (JSONException e) {
			Logger.log(e.getMessage());
		} catch (ActivityNotFoundException e) {
			Logger.log(e.getMessage());
		}
	}
	
	void openUserPage(JSONObject object) {
		try {
			InstitutionPageLauncher.getInstance().open(this, 2, object.getString("uid"));
		} catch (JSONException e) {
			Logger.log(e.getMessage());
		}
	}
	
	/**
	 * Shows the loading dialog before sending request 404. my_uid is added only when logged in,
	 * and UserInfoHandler receives this activity to act on the reply.
	 */
	void requestUserInfo(JSONObject object) {
		try {
			String uid = object.getString("uid");
			LoadingDialog.showLoading(this);
			HashMap map = new HashMap();
			map.put("uid", uid);
			if (AccountManager.getInstance().isLoggedIn()) {
				map.put("my_uid", AccountManager.getInstance().getUid());
			}
			RequestManager.getInstance().request(404, map, new UserInfoHandler(this));
		} catch (JSONException e) {
			Logger.log(e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after the superclass teardown, and the EventBus subscription is
		// removed with it.
		webView.destroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Called on the main thread for each ProgramEvent while this activity is registered; it logs
	 * the event's program.
	 */
	public void onEventMainThread(ProgramEvent event) {
		Logger.log(this, "" + event.program);
		Program program = event.program;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through web history first and closes the screen only at the first page; other
		// keys go to the default handling.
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
	
	@Override
	protected void onPause() {
		super.onPause();
		// pauseTimers applies to every WebView in the process, and onResume restarts them.
		webView.pauseTimers();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.resumeTimers();
		// onCreate has already registered before the first onResume, so registration here happens
		// only after an onPause has removed it.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	/**
	 * 社会化分享映射类
	 */
	SocialShareHelper shareHelper;

}
