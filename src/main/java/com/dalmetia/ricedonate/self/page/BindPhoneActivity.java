/*
 * Lets the user change the account value shown in the input, prefilled from the account extra, and
 * sends it to the server as request 206. Save trims the input and checks it with isValidPhone;
 * submitPhone then stamps requestTime and sends the request. Each response that is not discarded
 * as outdated is routed to the handler. On success the handler stores the value as the account
 * passport and closes the screen; otherwise it shows a failure toast. cancelRequest resets
 * requestTime so a later save can be sent.
 */
package com.dalmetia.ricedonate.self.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class BindPhoneActivity extends MBaseActivity implements View.OnClickListener {
	private Button backButton;
	private Button submitButton;
	private EditText phoneInput;
	
	private String phone = "";
	private String account;
	/**
	 * Zero means idle; otherwise it holds the start time of the pending request, which also serves
	 * as that request's stamp.
	 */
	private long requestTime = 0;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only a success response with error 0 sends case 1; phone holds the trimmed text
			// taken from the input in onClick.
			case 1:
				AccountManager.getInstance().setPassport(phone);
				cancelRequest();
				closeActivity();
				break;
			case 2:
				cancelRequest();
				ToastUtil.showMessage("修改未成功");
				break;
			default:
				break;
			}
		}
	};
	
	private void submitPhone(final String value) {
		if (isRequesting()) {
			return;
		}
		LoadingDialog.dismissLoading();
		requestTime = System.currentTimeMillis();
		// Lets the callbacks recognise a response whose request has since been replaced by another
		// one.
		final long requestStamp = requestTime;
		HashMap<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("uid", AccountManager.getInstance().getUid());
		reqParams.put("invite_code", value);
		ApiClient.getInstance().sendRequest(206, reqParams, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// ignore responses of an outdated request
				if ((requestTime != 0 && requestTime != requestStamp) || handler == null) {
					return;
				}
				handler.obtainMessage(2).sendToTarget();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				super.onSuccess(statusCode, headers, rsp);
				if ((requestTime != 0 && requestTime != requestStamp)) {
					return;
				}
				try {
					// A missing or non-integer error field throws and falls into the catch, giving
					// the same failure toast as a nonzero error.
					int error = rsp.getInt("error");
					if (error == 0) {
						Message.obtain(handler, 1).sendToTarget();
					} else {
						handler.obtainMessage(2).sendToTarget();
					}
				} catch (Exception e) {
					handler.obtainMessage(2).sendToTarget();
				}
			}
		});
	}
	
	private void initViews(){
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		submitButton = (Button) findViewById(R.id.btn_text);
		submitButton.setOnClickListener(this);
		
		phoneInput = (EditText) findViewById(R.id.et_edit);
		// account is read from the intent in onCreate before initViews runs; a null value leaves
		// the field empty.
		phoneInput.setText(account);
		phoneInput.setHint(R.string.modify_account_hint);
		
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.title_modify_account);
		
		submitButton.setText("保存");
		submitButton.setVisibility(View.VISIBLE);
	}
	
	private boolean isValidPhone(String value){
		if(TextUtils.isEmpty(value)){
			return false;
		}
		// Only length and the first character are checked: an 11-character string starting with 1
		// passes, while one of 10 characters or one starting with 2 fails, and the other
		// characters need not be digits.
		return value.length()==11 && value.startsWith("1");
	}
	
	private void cancelRequest(){
		requestTime = 0;
		LoadingDialog.dismissLoading();
	}
	
	private boolean isRequesting(){
		return requestTime != 0;
	}
	
	private void closeActivity(){
		finish();
		// 退出动画
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// 退出动画
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			closeActivity();
			break;
		case R.id.btn_text:
			phone = phoneInput.getText().toString().trim();
			if(isValidPhone(phone)){
				submitPhone(phone);
			}else{
				ToastUtil.showMessage(R.string.modify_phone_err);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_edit_info);
		if (getIntent() != null) {
			account = getIntent().getStringExtra("account");
		} else {
			closeActivity();
		}
		initViews();
	}
	
}
