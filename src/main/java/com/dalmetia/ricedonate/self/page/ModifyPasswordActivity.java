/*
 * Lets the signed-in user change their password. onClick checks the three fields and then calls
 * changePassword, which sends request 209 with the uid, the old password and the new one. The
 * response callbacks post message codes to handler, which shows a toast or finishes the activity
 * and then hides the loading dialog. requestTime is shared by these steps: it is stamped when a
 * request is sent and reset by dismissLoading, and a callback acts only while requestTime is 0 or
 * still equals its own start time.
 */
package com.dalmetia.ricedonate.self.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ModifyPasswordActivity extends MBaseActivity implements View.OnClickListener  {
	
	private Button btnBack ;
	private Button btnSave ;
	private EditText oldPasswordInput ;
	private EditText newPasswordInput ;
	private EditText confirmPasswordInput ;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.self_edit_pwd);
		this.initViews();
	}
	
	/**
	 * Called only from onClick after validation succeeds. With no network it shows a toast and
	 * sends nothing, so requestTime and the loading dialog stay untouched.
	 */
	private void changePassword(String oldPassowrd, String newPassword) {
		if (!AppUtils.isNetworkConnected(this)) {
			ToastUtil.showMessage("网络连接失败，请检查网络");
			return;
		}
		LoadingDialog.showLoading(this);
		
		// Each callback captures its own start time. If a second save starts before the first
		// answer arrives, requestTime changes and the first request's callbacks do nothing. A
		// value of 0 means dismissLoading has already run and no request is marked as current.
		requestTime = System.currentTimeMillis();
		final long requestStart = requestTime;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("old_password", oldPassowrd);
		params.put("password", newPassword);
		
		ApiClient.getInstance().sendRequest(209, params, new JsonResponseHandler() {
			@Override
			public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onRequestFailure(statusCode, headers, throwable, errorResponse);
				
				if ((requestTime == 0 || requestTime == requestStart) && handler != null) {
					handler.obtainMessage(7).sendToTarget();
				}
			}

			@Override
			public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onRequestSuccess(statusCode, headers, response);
				
				if (requestTime == 0 || requestTime == requestStart) {
					try {
						// Error 0 posts message 1, which finishes the screen. Error 4007 gets its
						// own text in msg.obj. Any other code leaves obj null, so case 2 falls
						// back to the generic failure text.
						int error = response.getInt("error");
						if (error == 0)
						{
							Message.obtain(handler, 1).sendToTarget();
						}
						else
						{
							Message msg = handler.obtainMessage(2);
							if (error == 4007) {
		                		msg.obj = "原密码输入错误";
		                	}
		                	msg.sendToTarget();
						}
					} catch (Exception e) {
						// A response without an integer "error" field lands here and is handled
						// like a success, so the screen closes.
						handler.obtainMessage(1).sendToTarget();
					}	
				}
			}
		});
	}
	
	private void initViews() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnSave = (Button) findViewById(R.id.btn_text);
		btnSave.setOnClickListener(this);
		
		oldPasswordInput = (EditText) findViewById(R.id.et_oldpwd) ;
		newPasswordInput = (EditText) findViewById(R.id.et_newpwd) ;
		confirmPasswordInput = (EditText) findViewById(R.id.et_confirmpwd) ;
		
		TextView titleView = (TextView) findViewById(R.id.title) ;
		titleView.setText(R.string.title_modify_pwd);
		
		btnSave.setText("保存") ;
		btnSave.setVisibility(View.VISIBLE) ;
	}
	
	// start time of the pending request; responses of older requests are ignored
	private long requestTime = 0L;
	 
	/**
	 * Runs on the thread that created the activity. Message 7 means a network failure, 1 means
	 * success and 2 means a server-side refusal. Each case ends in dismissLoading, which also sets
	 * requestTime back to 0.
	 */
	private Handler handler = new Handler() {
		 public void handleMessage(Message msg) {
			 switch(msg.what)
			 {
			 case 7:
				 ToastUtil.showMessage("网络连接失败，请检查网络");
				 dismissLoading();
			 	 break;
			 case 1:
				 exitActivity() ;
				 dismissLoading();
				 break;
			 case 2:
				if(msg.obj != null){
					ToastUtil.showMessage((String) msg.obj) ;
				}else{
					ToastUtil.showMessage("修改未成功") ;
				}
				
				dismissLoading() ;
				break ;
			 }
		 }
	};
	
	private void dismissLoading() {
		requestTime = 0;
		LoadingDialog.dismissLoading();
	}
	
	/**
	 * Plays the same slide animation as onBackPressed, so the back button and the system back key
	 * leave the screen the same way.
	 */
	private void exitActivity() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back :
			exitActivity() ;
			break ;
		case R.id.btn_text :
			String old = oldPasswordInput.getText().toString().trim() ;
			String new_pwd = newPasswordInput.getText().toString().trim() ;
			String confirmed = confirmPasswordInput.getText().toString().trim() ;
			
			// The checks run in order on the trimmed text: empty fields, then a mismatch, then a
			// length outside 6 to 16. For example, "abc12" typed twice passes the match check and
			// stops at the length check, since 5 is less than 6.
			if(old.length() < 1 || new_pwd.length() < 1 || confirmed.length() < 1) {
				ToastUtil.showMessage("密码最少是1位");
			} else if(!new_pwd.equals(confirmed)) {
				ToastUtil.showMessage("两次新密码输入不一致") ;
			} else if(new_pwd.length() < 6 || confirmed.length() < 6) {
				ToastUtil.showMessage("新的密码至少为6位");
			} else if(new_pwd.length() > 16 || confirmed.length() > 16) {
				ToastUtil.showMessage("新的密码不得超过16位");
			} else {
				changePassword(old, new_pwd);
			}
			break ;
		}
	}
	
}
