/*
 * Lets the user enter a company invite code, sends it to the server and, on success, stores it in
 * the account and returns a result to the caller. Save trims and checks the input, then submitCode
 * stamps requestTime, shows a loading dialog and sends request 300. The response callbacks either
 * finish the screen directly or post a message to the handler, which shows a toast. cancelRequest
 * resets requestTime and hides the dialog, so another save can be sent.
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
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class BindCompanyCodeActivity extends MBaseActivity implements View.OnClickListener {
	private Button backButton;
	private Button submitButton;
	private EditText codeInput;
	private String inviteCode = "";
	/**
	 * Zero means no request is running; otherwise it holds the start time of the pending request
	 * and serves as that request's stamp.
	 */
	private long requestTime = 0;
	private String companyMessage = "欢迎";
	private String companyTitle = "欢迎";
	
	/**
	 * Case 2 shows the text in obj, or a default when obj is null, and case 7 reports a network
	 * failure; both clear the busy state so the user can save again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AccountManager.getInstance().setInviteCode(inviteCode.trim());
				ToastUtil.showMessage("绑定成功");
				Intent intent = new Intent();
				intent.putExtra("company_message", companyMessage);
				intent.putExtra("company_title", companyTitle);
				setResult(RESULT_OK, intent);
				cancelRequest();
				closeActivity();
				break;
			case 2:
				if(msg.obj != null){
					ToastUtil.showMessage((String)msg.obj);
				}else{
					ToastUtil.showMessage("绑定未成功");
				}
				cancelRequest();
				break;
			case 7:
				ToastUtil.showMessage("网络连接失败，请检查网络");
				cancelRequest();
				break;
			default:
				break;
			}
		}
	};
	
	private void initViews(){
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.input_company_verify_code);
		
		submitButton = (Button) findViewById(R.id.btn_text);
		submitButton.setOnClickListener(this);
		submitButton.setText("保存");
		submitButton.setVisibility(View.VISIBLE);
		
		codeInput = (EditText) findViewById(R.id.et_edit);
		if(AccountManager.getInstance().getInviteCode() != null){
			codeInput.setText(AccountManager.getInstance().getInviteCode());
		}
		codeInput.setHint(R.string.company_verify_code_hint);
		// setMaxEms limits the field's width to 8 ems; it does not cap how many characters can be
		// typed.
		codeInput.setMaxEms(8);
	}
	
	private void submitCode(){
		// A second save while a request is pending is dropped, because requestTime stays nonzero
		// until cancelRequest runs.
		if(isRequesting()){
			return;
		}
		LoadingDialog.showLoading(this);
		requestTime = System.currentTimeMillis();
		// Captured so each callback can tell whether requestTime still belongs to this request.
		final long requestStamp = requestTime;
		HashMap<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("uid", AccountManager.getInstance().getUid());
		reqParams.put("invite_code", inviteCode);
		reqParams.put("proto_ver", "2");
		ApiClient.getInstance().sendRequest(300, reqParams, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// ignore responses of an outdated request
				if((requestTime != 0 && requestTime != requestStamp) || handler == null){
					return;
				}
				handler.obtainMessage(7).sendToTarget();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				super.onSuccess(statusCode, headers, rsp);
				if((requestTime != 0 && requestTime != requestStamp)){
					return;
				}
				try {
					// A missing or non-integer error field throws here, and the catch then sends
					// message 2 with no text, so the default failure toast is shown.
					int error = rsp.getInt("error");
					if (error == 0) {
						AccountManager.getInstance().setInviteCode(inviteCode.trim());
						ToastUtil.showMessage("绑定成功");
						Intent intent = new Intent();
						// On success the whole response JSON goes back to the caller as a string
						// under the key response.
						intent.putExtra("response", rsp + "");
						setResult(RESULT_OK, intent);
						cancelRequest();
						closeActivity();
					} else {
						String error_msg = "";
						// Only code 4013 gets a specific text.
						if (error == 4013) {
							error_msg = "邀请码不存在";
						} 
						handler.obtainMessage(2, error_msg).sendToTarget();
					}
				} catch (Exception e) {
					handler.obtainMessage(2).sendToTarget();
				}
			}
		});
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
		case R.id.btn_text://保存
			inviteCode = codeInput.getText().toString().trim();
			// The trimmed code must be longer than 3 characters: abcd is sent, while abc only
			// shows a toast.
			if(inviteCode.length()>3){
				submitCode();
			}else{
				ToastUtil.showMessage("请输入正确的验证码");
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
		initViews();
	}
	
}
