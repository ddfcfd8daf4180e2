package com.dalmetia.ricedonate.message.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.common.DateUtils;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Message detail screen: shows one in-app message in a WebView, lets the user share it and send a
 * reply to it.
 */
public class InnerDetailActivity extends MBaseActivity implements View.OnClickListener {
	private EditText editInput;
	private ImageView sendView;
	
	ProgressBar progressBar = null;
	
	//站内信id
	private int messageId = 0;
		
	//分享
	private SocialShareHelper shareHelper;
	private ImageButton shareButton;

	ShareInfo shareItem;
	JSONObject detailJson;
	String baseUrl = "http://www.app-home.example";
	
	static void noOp() {}
	
	// 在UI线程执行，异常忽略
	static void runOnUi(InnerDetailActivity activity) {
		try {
			activity.runOnUiThread(new DetailUiRunnable(activity));
		} catch (Exception e) {}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editInput.getWindowToken(), 0);
	}
	
	//返回或退出
	private void goBackOrExit() {
		// Steps back through WebView history first and finishes only when there is none.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			if(!DateUtils.messageActive) {
				Intent intent = new Intent(InnerDetailActivity.this, MessageActivity.class);
				intent.putExtra("jump_page_tag", 1);
				startActivity(intent);
			}
			finish();
		}
	}
	
	// 加载失败后点击重新加载
	static void reloadPage(InnerDetailActivity activity) {
		activity.webView.post(new ShowWebRunnable(activity));
		activity.webView.setVisibility(View.VISIBLE);
		activity.progressBar.setProgress(0);
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (shareHelper != null) {
			shareHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		goBackOrExit();
		super.onBackPressed();
	}

	WebView webView;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBackOrExit();
			break;
		case R.id.btn_share2:
			// shareItem stays null until the detail request fills it, so sharing before then only
			// shows a toast.
			if(shareItem == null) {
				ToastHelper.showToast(InnerDetailActivity.this, "\u6570\u636e\u6e90\u9519!!!\uff0c\u5206\u4eab\u5931\u8d25\uff01", false);
			} else {
				//判断分享内容正文是否超过140个字
				if(shareItem.content.length() > 140) {
					// Trims the share body to at most 140 characters; a 200-character body keeps
					// its first 140.
					shareItem.content = shareItem.content.substring(0, 140);
				}
				ShareUtil.share(shareHelper, shareItem, InnerDetailActivity.this);
			}
			break;
		case R.id.ll_sharecache:
			//点击周围,隐藏键盘
			hideKeyboard();
			break;
		case R.id.iv_send:
			String word = editInput.getText().toString();
			// An empty reply is never sent; the toast asks for input and the switch exits.
			if(TextUtils.isEmpty(word)) {
				ToastHelper.showToast(InnerDetailActivity.this, "\u8bf7\u8f93\u5165\u53cd\u9988\u5185\u5bb9", false);
				break;
			}
			//发送评论
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", AccountManager.getInstance().getUid());
			params.put("message_id", Integer.toString(messageId));
			params.put("content", word);
			// The input is cleared right after the send call, without waiting for the reply, so
			// the text is gone even if the request fails.
			RequestManager.getInstance().send(99,  params, new FriendItem(InnerDetailActivity.this));
			hideKeyboard();
			editInput.setText("");
			break;
		}		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.innerdetailpage);

		Intent intent = getIntent();
		if(intent != null) {
			messageId = intent.getIntExtra("message_id", 0);
		}
		// A missing intent or message_id leaves the id at 0, so the screen closes before any view
		// or request is set up.
		if(messageId == 0) {
			finish();
			return;
		}
		
		//分享
		shareHelper = new SocialShareHelper();
		shareHelper.attachActivity(this);
		
		((Button)findViewById(R.id.btn_back)).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText(R.string.msg_title_message);
		
		webView = (WebView)findViewById(R.id.wv_all);
		// The cache is disabled so each open fetches the current page content.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//支持js
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);   
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();
		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.setWebViewClient(new LoadWebClient(this));
		progressBar = (ProgressBar)findViewById(R.id.pbar_webloading);
		findViewById(R.id.ll_webload_fail).setOnClickListener(new InnerDetailActivity$1(this));
	
		shareButton = ((ImageButton)findViewById(R.id.btn_share2));
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(this);
		
		editInput = (EditText)findViewById(R.id.edit_input);
		sendView = (ImageView)findViewById(R.id.iv_send);
		sendView.setOnClickListener(this);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("message_id", Integer.toString(messageId));
		// Fetches the message detail; FriendViewHolder handles the result.
		RequestManager.getInstance().send(98,  params, new FriendViewHolder(this));
		
		HashMap<String, String> mParams = new HashMap<String, String>();
		mParams.put("message_id",String.valueOf(messageId));
		mParams.put("uid", AccountManager.getInstance().getUid());
		// Marks this message as read for the current uid in a separate request.
		RequestManager.getInstance().send(93, mParams, new MarkReadListener());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shareHelper != null) {
			shareHelper.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back is consumed here; it does not go through goBackOrExit, so the list is not
		// reopened. Other keys go to the default handling.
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
