/*
 * Edits the user's profile introduction, capped at 30 characters. A live counter shows how many
 * characters remain, and saving sends the text to the server. Only one save runs at a time:
 * requestTime holds the start time of the request in flight and is reset to 0 when the handler
 * deals with the outcome. On success the introduction is stored in AccountManager and the screen
 * closes.
 */
package com.dalmetia.ricedonate.self.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ModifyContentActivity extends MBaseActivity implements View.OnClickListener{
	private Button btnBack, btnSave;
	private EditText contentInput;
	private TextView countView;
	
	/**
	 * 0 means no save is running; otherwise it holds the start time of the save in flight.
	 */
	private long requestTime = 0;
	
	/**
	 * Code 1 is saved, 2 is rejected by the server and 7 is network failure; each first clears
	 * requestTime and the loading dialog.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1://保存成功
					resetRequest();
					// The stored introduction is read from the field when the reply is handled,
					// not from the text that was sent.
					AccountManager.getInstance().setIntroduction(contentInput.getText().toString());
					ToastUtil.showToast("保存成功", true);
					finish();
					break;
				case 2://保存失败
					resetRequest();
					ToastUtil.showMessage("修改未成功");
					break;
				case 7://网络连接失败
					resetRequest();
					ToastUtil.showMessage("网络连接失败，请检查网络 ");
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_edit_content);
		
		initViews();
	}
	
	private void initViews() {
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnSave = (Button)findViewById(R.id.btn_text);
		btnSave.setOnClickListener(this);
		
		((TextView)findViewById(R.id.title)).setText("个人简介");
		btnSave.setText("保存");
		btnSave.setVisibility(View.VISIBLE);
		
		contentInput = (EditText)findViewById(R.id.et_content);
		// The text is set before the watcher is attached, so it does not fire while countView is
		// still null.
		contentInput.setText(AccountManager.getInstance().getIntroduction());
		contentInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Remaining characters, e.g. 34 typed characters show -4.
				countView.setText(""+(30-s.length()));
			}
		});
		
		countView = (TextView)findViewById(R.id.tv_content_num);
		// The initial count uses the stored introduction; a null value here would throw.
		countView.setText(""+(30-AccountManager.getInstance().getIntroduction().length()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_text:
			String introduction = contentInput.getText().toString();
			// Text over 30 characters is silently not saved.
			if(introduction.length() <= 30){
				saveIntroduction(introduction);
			}
			break;
		default:
			break;
		}
	}
	
	private void resetRequest(){
		requestTime = 0;
		LoadingDialog.dismissLoading();
	}
	
	private boolean isRequesting(){
		return requestTime != 0;
	}
	
	private void saveIntroduction(String introduction){
		// Refuses to start while another save is still pending.
		if(isRequesting()) return;
		LoadingDialog.showLoading(this);
		final long startTime = System.currentTimeMillis();
		requestTime = startTime;
		
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", AccountManager.getInstance().getUid());
		p.put("introduction", introduction);
		ApiClient.getInstance().sendRequest(1710, p, new JsonResponseHandler(){			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Drops the reply when requestTime belongs to a different request; when
				// requestTime is 0 or matches startTime, the reply is handled.
				if(requestTime != 0 && requestTime != startTime) return;
				if(handler != null) handler.obtainMessage(7).sendToTarget();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(requestTime != 0 && requestTime != startTime) return;
				try{
					int error = response.getInt("error");
					if(error == 0){
						Message.obtain(handler, 1).sendToTarget();
					}else{
						handler.obtainMessage(2).sendToTarget();
					}
				}catch(Exception e){
					handler.obtainMessage(1).sendToTarget();
				}
			}
		});
	}
}
