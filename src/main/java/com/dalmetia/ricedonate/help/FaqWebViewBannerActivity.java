/*
 * Shows a web page in a WebView with back, close, share and comment controls. The address comes
 * from an intent extra or from a stored preference. onCreate reads the intent, wires the buttons
 * and the Banner chrome and web clients, then calls resetWebView, which posts a BannerLoadRunnable
 * and resets the progress bar. onActivityResult answers the pending uploadCallback with the picked
 * file, using a file URI when the media store yields a path. EventBus registration follows the
 * lifecycle: it is registered in onCreate and onResume and dropped in onPause and onDestroy.
 */
package com.dalmetia.ricedonate.help;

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
import com.dalmetia.ricedonate.util.ToastUtil;
import com.dalmetia.ricedonate.program.comment.CommentPage;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareChannel;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;
import de.greenrobot.event.EventBus;

import java.io.File;

public class FaqWebViewBannerActivity extends MBaseActivity {
	
	WebView webView;
	ProgressBar progressBar = null;
	
	/**
	 * Pending upload callback read by onActivityResult for request code 1; every branch that hands
	 * it a value then sets it back to null.
	 */
	ValueCallback<Uri> uploadCallback;
	
	private ImageView shareButton;
	ImageView commentButton;
	
	ShareInfo shareInfo;
	
	// 分享帮助对象
	SocialShareHelper shareHelper;
	
	private String jumpBackName = "";
	
	private String urlName = "";
	
	private Button backButton;
	
	/**
	 * Kept when web_url is non-empty but not http or https; the preference lookup uses the same
	 * value as its default.
	 */
	String url = "http://www.donation-portal.example";
	
	/**
	 * Zero means no banner id was passed; the comment button then uses dynamicId for both the
	 * timestamp file and the CommentPage extra.
	 */
	int bannerId = 0;
	
	int dynamicId = 0;
	
	private boolean hasClose = false;
	
	/**
	 * Schedules a BannerUiRunnable on the UI thread; any exception from scheduling is caught and
	 * dropped.
	 */
	static void postToUiThread(FaqWebViewBannerActivity activity) {
		try {
			activity.runOnUiThread(new BannerUiRunnable(activity));
		} catch (Exception e) {
		}
	}
	
	private static boolean isWebUrl(String value) {
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * Each id gets its own preferences file, e.g. id 42 writes key last_comment_time into file
	 * last_comment_time_42; commit writes synchronously.
	 */
	final void saveLastCommentTime(String bannerIdStr, long lastCommentTime) {
		SharedPreferences setting = getSharedPreferences("last_comment_time_"+bannerIdStr, 0);
		Editor edit = setting.edit();
		edit.putLong("last_comment_time", lastCommentTime);
		edit.commit();
	}
	
	/**
	 * The BannerLoadRunnable is posted, so it runs after this method returns and after the
	 * visibility and progress resets below; hiding the failure panel clears any earlier failed
	 * attempt.
	 */
	final void resetWebView(){
		webView.post(new BannerLoadRunnable(this));
		webView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}
	
	/**
	 * EventBus calls this on the main thread for each ProgramEvent while registered, and it shows
	 * the event's channel as a toast.
	 */
	public void onEventMainThread(ProgramEvent event){
		ToastUtil.showToast(this, event.channel+"");
		ShareChannel ch = event.channel;
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Every result goes to the share helper first, whatever its request code.
		if(shareHelper != null){
			shareHelper.onActivityResult(reqCode, resultCode, data);
		}
		
		// Request code 1 is the file pick; without a pending callback there is nothing to answer.
		if(reqCode == 1){
			if (null == uploadCallback) {
				return;
			}
			
			// A cancelled pick still answers the callback, with null, rather than leaving it
			// pending.
			if(data == null){
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
				return;
			}
			
			try {
				Uri result = null;
				if(data != null && resultCode == RESULT_OK){
					result = data.getData();
				}
				// Asks the media store for the file path column of the picked item.
				String[] proj = {MediaStore.Images.Media.DATA};  
				Cursor actualimagecursor = this.getContentResolver().query(result,proj,null, null, null);
				
				// With no cursor the picked content URI is passed on unchanged.
				if(actualimagecursor == null){
					uploadCallback.onReceiveValue(result);
					uploadCallback = null;
					return;
				}
				
				String img_path = "";  
				if(actualimagecursor.moveToFirst()){
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					img_path = actualimagecursor.getString(actual_image_column_index);  
				}
				
				if(img_path != null){
					File file = new File(img_path);  
					Uri uri = Uri.fromFile(file);
					
					actualimagecursor.close();
					
					uploadCallback.onReceiveValue(uri);
					uploadCallback = null;
					return;
				}
				
				uploadCallback.onReceiveValue(result);
				uploadCallback = null;
			} catch (Exception e) {
				Log.e("err", "WebView Upload Image Fail:"+e);
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_webview);
		
		// A non-empty web_url is used only if it is http or https. Without web_url, url_name is
		// the key into rice_donate_pref.
		String webUrl = getIntent().getStringExtra("web_url");
		if (!TextUtils.isEmpty(webUrl)) {
			if (isWebUrl(webUrl)) {
				url = webUrl;
			}
		}else {
			urlName = getIntent().getStringExtra("url_name");
			SharedPreferences shared = DonateApplication.getInstance().getSharedPreferences("rice_donate_pref", 0);
			url = shared.getString(urlName, "http://www.donation-portal.example");
		}

		// Both ids default to 0 when the extras are absent.
		bannerId = getIntent().getIntExtra("banner_id", 0);
		dynamicId = getIntent().getIntExtra("dynamic_id", 0);

        shareInfo = new ShareInfo();

        shareInfo.title = getIntent().getStringExtra("share_title");
        shareInfo.summary = getIntent().getStringExtra("share_summary");
        shareInfo.imageUrl = getIntent().getStringExtra("share_img_url");
        shareInfo.url = getIntent().getStringExtra("share_url");

        // The two extra share fields are set only when their extras exist; otherwise ShareInfo
        // keeps its own defaults.
        if (getIntent().hasExtra("share_weibo_summary")) {
            shareInfo.weiboSummary = getIntent().getStringExtra("share_weibo_summary");
        }

        if (getIntent().hasExtra("share_weibo_img_url")) {
            shareInfo.weiboImageUrl = getIntent().getStringExtra("share_weibo_img_url");
        }

		jumpBackName = getIntent().getStringExtra("jump_back_name");
		
		backButton = (Button) findViewById(R.id.btn_back);
		// Steps back through the WebView history first and finishes only when there is none left.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}else {
					finish();
				}
			}
		});
		
		// The close bar is shown only when has_close is true; its back and close handlers below
		// are wired either way.
		hasClose = getIntent().getBooleanExtra("has_close", false);
		if(hasClose == true){
			findViewById(R.id.rl_back_webview).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.tv_back_webview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}else {
					finish();
				}
			}
		});
		findViewById(R.id.tv_close_webview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});

		((TextView) findViewById(R.id.title)).setText(jumpBackName);
				
		webView = (WebView) findViewById(R.id.webview);
		// Caching is off, so each load fetches the page again; JavaScript and file access are
		// enabled for the page.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		 
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();
		
		webView.setWebChromeClient(new BannerChromeClient(this));
		webView.setWebViewClient(new BannerWebViewClient(this));
		
		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);
		
		shareButton = (ImageView) findViewById(R.id.iv_share_btn);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                try {
                    ShareUtil.share(FaqWebViewBannerActivity.this.shareHelper, FaqWebViewBannerActivity.this.shareInfo,
                            FaqWebViewBannerActivity.this);
                } catch (Exception e) {
                    Log.e("err", "e:" + e);
                }
            }
        });
        // has_comment shows the button here, but the is_no_commit block later in onCreate sets
        // both buttons' visibility again, so that block decides.
        commentButton = (ImageView) findViewById(R.id.iv_comment_btn);
        if(getIntent().getBooleanExtra("has_comment", false)) {
			commentButton.setVisibility(View.VISIBLE);
		}
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				// Stores now under the banner id, or under the dynamic id when bannerId is 0, e.g.
				// bannerId 0 and dynamicId 7 writes file last_comment_time_7; CommentPage gets the
				// same id.
				if(bannerId != 0){
					saveLastCommentTime(bannerId + "", System.currentTimeMillis());
				}else{
					saveLastCommentTime(dynamicId + "", System.currentTimeMillis());
				}
				commentButton.setImageResource(R.drawable.ic_top_bar_message_normal);
				Intent localIntent = new Intent(FaqWebViewBannerActivity.this, CommentPage.class);
				if(bannerId != 0){
					localIntent.putExtra("banner_id", bannerId);
				}else{
					localIntent.putExtra("dynamic_id", dynamicId);
				}
				startActivity(localIntent);
			}
		});
        
		// Tapping the failure panel retries the load.
		findViewById(R.id.ll_webload_fail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetWebView();
			}
		});
		
        resetWebView();
        
		// shareHelper is created after the click listeners are set, and onActivityResult checks it
		// for null before using it.
		shareHelper = new SocialShareHelper();
     	shareHelper.init(this);
     	
     	// is_no_commit true hides both share and comment buttons; false shows both, overriding the
     	// has_comment choice.
     	boolean isNoCommit = getIntent().getBooleanExtra("is_no_commit", false);
     	if(isNoCommit){
     		((ImageView) findViewById(R.id.iv_share_btn)).setVisibility(View.GONE);
     		((ImageView) findViewById(R.id.iv_comment_btn)).setVisibility(View.GONE);
     	}else{
     		((ImageView) findViewById(R.id.iv_share_btn)).setVisibility(View.VISIBLE);
     		((ImageView) findViewById(R.id.iv_comment_btn)).setVisibility(View.VISIBLE);
     	}
		
     	EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The WebView is destroyed here, so webView must not be used after onDestroy.
		webView.destroy();
		
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key acts like the back button and is always consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (webView.canGoBack()) {
				webView.goBack();
			}else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// pauseTimers pauses timers for all WebViews in the process, so onResume must resume them.
		// Unregistering here stops event toasts while paused.
		webView.pauseTimers();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		webView.resumeTimers();
		// onCreate registers before the first onResume, and EventBus rejects a second registration
		// of the same subscriber, so this check prevents that.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
}
