/*
 * Collects an invite code from the user, sends it to the server with the current account's uid,
 * and, once the server accepts it, returns the code to the calling activity as a result. The
 * network callbacks don't touch the views; they post message 81 (accepted) or 82 (rejected) to the
 * handler. The handler then closes the loading dialog that submitInviteCode opened and either
 * returns the result or shows the error. initViews must run after setContentView, because it looks
 * up its views in that layout.
 */
package com.dalmetia.ricedonate.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class CompanyCodeActivity extends MBaseActivity implements View.OnClickListener{

	/**
	 * Created when the field is initialised, so it exists before any request can be sent; the
	 * callbacks still check it for null before posting.
	 */
	private Handler handler = new CompanyCodeHandler(this);
	private TextView nextButton;
	private EditText codeInput;
	
	/**
	 * Holds the activity only weakly, so a message that arrives after the activity has been
	 * collected is dropped.
	 */
	private class CompanyCodeHandler extends Handler {

		private WeakReference<CompanyCodeActivity> activityRef;

		CompanyCodeHandler(CompanyCodeActivity activity){
			activityRef = new WeakReference<CompanyCodeActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final CompanyCodeActivity activity =  activityRef.get();
			if(activity != null){
				switch(msg.what){
				
				// invite code accepted
				case 81:
					LoadingDialog.dismissLoading();
					returnInviteCode();	
					break;
					
				// invite code rejected or request failed
				case 82:
					LoadingDialog.dismissLoading();
					// arg1 holds the server's "error" value. It is 0 when the failure came from
					// the network or from parsing, because those paths post without setting it.
					int rebackCode2 = msg.arg1;
					ErrorHandler.showError(activity, rebackCode2);				
					break;
				}
			}
		}
	}			
	
	/**
	 * Shows the loading dialog, then sends request 603 with the code and AccountManager's uid.
	 * Only the handler's 81 or 82 case closes the dialog, so every callback path must post one of
	 * them.
	 */
	private void submitInviteCode(String invite_code) {
		LoadingDialog.showLoading(this);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("invite_code", invite_code);
		map.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(603, map, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(handler != null){
					handler.obtainMessage(82).sendToTarget();
				}
				Log.i("testdev", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// getInt throws if "error" is missing or not numeric; the catch then posts 82.
					int error_code = response.getInt("error");
					if (error_code == 0) {
						if(handler != null){
							handler.obtainMessage(81).sendToTarget();
						}
						Log.i("testdev", "Track Share Success data:" + response);
					} else {
						if(handler != null){
							Message msg = handler.obtainMessage(82);
							msg.arg1 = error_code;
							msg.sendToTarget();
						}		
						Log.i("testdev", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if(handler != null){
						handler.obtainMessage(82).sendToTarget();
					}		
					Log.i("testdev", "Track 22222 Fail");
				}
			}
		});
		
	}	
		
	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("企业用户注册");
		
		nextButton = (TextView)findViewById(R.id.tv_next);
		nextButton.setOnClickListener(this);
		
		codeInput = (EditText)findViewById(R.id.et_code);
		codeInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only the background changes. onClick does not check the length, so the request
				// goes out whatever was typed.
				if (codeInput.getEditableText().toString().length() >= 4) {
					nextButton.setBackgroundResource(R.drawable.round_button_orange1);
				} else {
					nextButton.setBackgroundResource(R.drawable.round_button_orange150);
				}
			}
		});
	}
	
	/**
	 * Reads the input again rather than the submitted value, so text edited while the request was
	 * pending is what the caller receives under "code", with result code 11.
	 */
	private void returnInviteCode() {
		Intent intent = new Intent();
		intent.putExtra("code", codeInput.getEditableText().toString());
		setResult(11, intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_next:
			submitInviteCode(codeInput.getEditableText().toString());
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_code_activity);
		initViews();
	}
}
