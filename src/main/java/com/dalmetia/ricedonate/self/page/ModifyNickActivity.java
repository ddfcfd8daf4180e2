/*
 * Edits the user's nickname. The current nickname comes from the "nickname" intent extra and fills
 * the input. Saving trims the input and sends it only when it is non-empty and differs from the
 * original. While the request runs, requestTime blocks new saves. Server error codes become
 * specific toasts. On success the new nickname is stored in AccountManager and the screen closes
 * with a slide animation.
 */
package com.dalmetia.ricedonate.self.page;

import android.content.Intent;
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
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ModifyNickActivity extends MBaseActivity implements View.OnClickListener{
	private Button btnBack, btnSave;
	private EditText nickInput;
	/**
	 * newNick is the trimmed input last submitted; the handler stores this value on success.
	 */
	private String originalNick, newNick = "";
	
	/**
	 * 0 means no save is running; otherwise it holds the start time of the save in flight.
	 */
	private long requestTime = 0;//不为0时，表示正在更新昵称的请求
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1://保存昵称成功
					AccountManager.getInstance().setNickname(newNick);
					exitWithAnimation();
					resetRequest();
					break;
				case 2://保存昵称失败
					resetRequest();
					// Known server codes map to messages; any other code, and a network failure
					// that posts no code (arg1 0), show the network message.
					if(msg.arg1 == 4025){
						ToastUtil.showMessage("昵称不能超过8个字");
					}else if(msg.arg1 == 4022){
						ToastUtil.showMessage("不能修改昵称");
					}else if(msg.arg1 == 4024){
						ToastUtil.showMessage("昵称已被占用");
					}else{
						ToastUtil.showMessage("网络连接失败，请检查网络");
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_edit_nick);
		Intent intent = this.getIntent();
		if(intent != null){
			// Prefills the input and is compared against on save.
			originalNick = intent.getStringExtra("nickname");
		}else{
			exitWithAnimation();
		}
		
		initViews();
	}
	
	private void initViews() {
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnSave = (Button)findViewById(R.id.btn_text);
		btnSave.setOnClickListener(this);
		
		nickInput = (EditText)findViewById(R.id.et_edit);
		nickInput.setText(originalNick);
		
		((TextView)findViewById(R.id.title)).setText(R.string.title_modify_nick);
		btnSave.setText("保存");
		btnSave.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			exitWithAnimation();
			break;
		case R.id.btn_text:
			newNick = nickInput.getText().toString().trim();
			// Blank input, e.g. "   " trimmed to "", and an unchanged nickname are both ignored
			// without a message.
			if(newNick.length()>0 && !originalNick.equals(newNick)){
				saveNickname(newNick);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void exitWithAnimation(){
		finish();
		// Set right after finish() so the slide animation applies to this exit.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void resetRequest(){
		requestTime = 0;
		LoadingDialog.dismissLoading();
	}
	
	private boolean isRequesting(){
		return requestTime != 0;
	}
	
	private void saveNickname(String nickname){
		// A save tapped while another is pending is dropped.
		if(isRequesting()) return;
		
		LoadingDialog.showLoading(this);
		final long startTime = System.currentTimeMillis();
		requestTime = startTime;
		
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", AccountManager.getInstance().getUid());
		p.put("nickname", nickname);
		ApiClient.getInstance().sendRequest(204, p, new JsonResponseHandler(){			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				// Drops the reply when requestTime belongs to a different request; when it is 0 or
				// matches startTime, the reply is handled.
				if(requestTime != 0 && requestTime != startTime) return;
				if(handler != null) handler.obtainMessage(2).sendToTarget();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(requestTime != 0 && requestTime != startTime) return;
				try {
					int error = response.getInt("error");
					if(error == 0){
						Message.obtain(handler, 1).sendToTarget();
					}else{
						Message msg = handler.obtainMessage(2);
						// The server's error code travels in arg1 so the handler can choose the
						// toast.
						msg.arg1 = error;
						msg.sendToTarget();
					}
				} catch (Exception e) {
					handler.obtainMessage(1).sendToTarget();
				}
			}
		});
	}
	
}
