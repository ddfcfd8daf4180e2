/*
 * Screen that registers an account with the server without user input and then opens the main
 * page. onCreate reads the force_register_mark extra, sets up the views and calls autoRegister.
 * autoRegister shows a loading dialog and sends request 601. The response callback posts message
 * 77 with the parsed UserAccount, or 78 on any failure, to RegisterHandler. The handler saves the
 * account through AccountManager and moves to MainActivity, or reveals the retry area. onDestroy
 * drops pending messages and nulls the handler, so callbacks that arrive later post nothing.
 */
package com.dalmetia.ricedonate.framework.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.config.ConfigFetcher;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.storage.ConfigStore;
import com.dalmetia.ricedonate.framework.storage.codec.GuidEncoder;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.main.page.MainActivity;
import com.dalmetia.ricedonate.util.HandlerUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

public class AutoRegisterPage extends MBaseActivity implements View.OnClickListener {
	
	/**
	 * Set to null in onDestroy; every network callback checks for null before posting.
	 */
	private Handler handler = new RegisterHandler(this);
	
	private boolean forceRegister;
	
	private static class RegisterHandler extends Handler {
		/**
		 * A weak reference so queued messages do not keep a destroyed page alive; messages are
		 * ignored once the page is collected.
		 */
		private WeakReference<AutoRegisterPage> pageRef;
		
		RegisterHandler(AutoRegisterPage page) {
			pageRef = new WeakReference<AutoRegisterPage>(page);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AutoRegisterPage page = pageRef.get();
			if (page == null) {
				return;
			}
			
			switch (msg.what) {
			// Message 77 carries the parsed account. Saving it also starts the step counter and
			// posts AccountChangedEvent before the page is replaced.
			case 77:
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof UserAccount) {
					UserAccount account = (UserAccount)msg.obj;
					AccountManager.getInstance().saveAccount(account);
					
					page.goToMainPage();
				} else {
					ToastUtil.showMessage("自动注册失败！请再次尝试");
					page.findViewById(R.id.ll_load_fail).setVisibility(View.VISIBLE);
				}
				break;

			// Message 78 covers every failure: a non-zero server error code (passed in arg1 but
			// not read here), a parsing exception, or a network failure.
			case 78:
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("自动注册失败！请再次尝试");
				page.findViewById(R.id.ll_load_fail).setVisibility(View.VISIBLE);
				break;
				
			}
		}
	}
	
	
	private void initViews() {
		findViewById(R.id.iv_topbar_left_back).setOnClickListener(this);
		findViewById(R.id.ll_load_fail).setOnClickListener(this);
		// Hidden until a failure. INVISIBLE keeps its layout space, so showing it later does not
		// shift the page.
		findViewById(R.id.ll_load_fail).setVisibility(View.INVISIBLE);
	}
	
	
	private void goToMainPage() {
		Intent intent = new Intent(AutoRegisterPage.this, MainActivity.class);
		// Passes the caller's is_show_loading flag on to the main page, defaulting to true.
		intent.putExtra("is_show_loading", getIntent().getBooleanExtra("is_show_loading", true));
		startActivity(intent);
		// Finishing removes this page, so back from the main page does not return here.
		finish();
	}
	
	/**
	 * 自动注册
	 */
	private void autoRegister() {
		findViewById(R.id.ll_load_fail).setVisibility(View.INVISIBLE);
		
		LoadingDialog.showLoading(this);
		
		HashMap<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("reg_type", "startup");
		// A fresh random UUID is encoded for every attempt, so each retry registers with a
		// different guid.
		reqParams.put("guid", GuidEncoder.encode(UUID.randomUUID().toString()));
		// data_upload_guid is generated only when absent, so it stays fixed across attempts.
		if (TextUtils.isEmpty(ConfigStore.getInstance().get("data_upload_guid"))) {
			ConfigStore.getInstance().put("data_upload_guid", GuidEncoder.encode(UUID.randomUUID().toString()));
		}
		ApiClient.getInstance().sendRequest(601, reqParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int errorCode = response.getInt("error");
					// Error 0 means success. The "data" object must contain uid, nickname,
					// passport and avatar, or fromJson throws and the catch reports failure.
					if (errorCode == 0) {
						UserAccount account = UserAccount.fromJson(response.getJSONObject("data"));
						if (handler != null) {
							Message msg = handler.obtainMessage(77);
							msg.obj = account;
							msg.sendToTarget();
						}
						Log.i("devuser", "Track Share Success data:" + response);
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(78);
							msg.arg1 = errorCode;
							msg.sendToTarget();
						}
						Log.i("devuser", "Track 11111 Fail");
					}
				} catch (Exception e) {
					if (handler != null) {
						handler.obtainMessage(78).sendToTarget();
					}
					Log.i("devuser", "Track 22222 Fail");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
				if (handler != null) {
					handler.obtainMessage(78).sendToTarget();
				}
				Log.i("devuser", "Track 33333 Fail");
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		// In forced mode the back key does nothing, so the user cannot leave before registration
		// succeeds.
		if (!forceRegister) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_topbar_left_back:
			finish();
			break;
			
		case R.id.ll_load_fail:
			// A retry fetches the config again before repeating registration.
			new ConfigFetcher().fetchConfig();
			autoRegister();
			break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.auto_register_page);
		
		forceRegister = getIntent().getBooleanExtra("force_register_mark", false);
		
		initViews();
		
		// Forced mode also hides the top-bar back arrow, so the only way forward is a successful
		// registration.
		if (forceRegister) {
			findViewById(R.id.iv_topbar_left_back).setVisibility(View.GONE);
			((TextView)findViewById(R.id.tv_des)).setText("米公益 加载中\n帐号系统重新初始化\n正在联网初始化数据\n请稍候...");
		}
		
		autoRegister();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending messages are removed before the handler is nulled, so an already queued 77
		// cannot save an account or start MainActivity after destruction.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		// Closes the dialog if the request is still outstanding when the page goes away.
		LoadingDialog.dismissLoading();
	}

}
