/*
 * Lets the signed-in user move their account to a new phone number. Tapping the submit button with
 * an 11-character entry sends an SMS-code request, and on success the flow continues in
 * IdentifyingActivity while this screen closes. A second path shows a code field with a 60-second
 * countdown and binds the phone with the typed code, storing it as the passport on success.
 * Network callbacks only post message codes to the handler, which does all UI and account changes
 * on the main thread. The phone field holds the number that both requests send.
 */
package com.dalmetia.ricedonate.self.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.login.IdentifyingActivity;
import com.dalmetia.ricedonate.login.LoginBean;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ModifyAccountActivity extends MBaseActivity implements View.OnClickListener{
	private TextView codeCountView;
	private EditText codeInput, phoneInput;
	private Button btnBack, btnSubmit;
	private String phone = "";
	
	/**
	 * Set true by startCountdown and cleared when the countdown reaches zero; while true, taps on
	 * the countdown text are ignored, so two countdowns cannot run at once.
	 */
	private boolean codeSent = false;
	private long requestTime = 0;
	
	/**
	 * Codes 81/82 report the SMS request and 84/85 the bind request; 83 is a self-reposting
	 * countdown tick.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 81://发送短信请求返回成功
				LoadingDialog.dismissLoading();
				// The phone goes to the next screen inside a LoginBean, and finish() removes this
				// screen from the back stack.
				Intent i = new Intent(ModifyAccountActivity.this, IdentifyingActivity.class);
				Bundle bundle = new Bundle();
				LoginBean loginBean = new LoginBean();
				loginBean.phone = phone;
				bundle.putSerializable("login_bean", loginBean);
				i.putExtras(bundle);
				i.putExtra("is_reg", true);
				i.putExtra("is_change_phone", true);//修改账号过来
				startActivity(i);
				
				finish();
				break;
			case 82://发送短信请求返回失败
				LoadingDialog.dismissLoading();
				// arg1 holds the server's nonzero error code, or 0 when the request failed or the
				// reply could not be parsed.
				ErrorHandler.showError(ModifyAccountActivity.this, msg.arg1);
				break;
			case 83://计时器 msg.arg1表示剩余的时间（秒）
				// Each tick reposts itself one second later with arg1 reduced by one and shows the
				// current value; from 60 the text runs 60 down to 2, and the tick carrying 1 shows
				// the resend prompt instead of reposting.
				Message msg2 = handler.obtainMessage(83);
				msg2.arg1 = msg.arg1 - 1;
				if(msg2.arg1 > 0){
					handler.sendMessageDelayed(msg2, 1000);
					codeCountView.setText("接受短信大约需要"+msg.arg1+"秒");
				}else{
					codeSent = false;
					codeCountView.setText("点击重新发送短信");
				}
				break;
			case 84://绑定请求返回成功
				LoadingDialog.dismissLoading();
				// Drops the pending tick so the countdown stops once the phone is bound.
				handler.removeMessages(83);
				ToastUtil.showMessage("重新绑定成功");
				AccountManager.getInstance().setPassport(phone);
				// Hiding submit keeps the same bind from being sent again.
				btnSubmit.setVisibility(View.GONE);
				break;
			case 85://绑定请求返回失败
				LoadingDialog.dismissLoading();
				ErrorHandler.showError(ModifyAccountActivity.this, msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_edit_account);
		
		initViews();
	}
	
	private void initViews() {
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnSubmit = (Button)findViewById(R.id.btn_text);
		btnSubmit.setOnClickListener(this);
		
		phoneInput = (EditText)findViewById(R.id.et_account);
		codeInput = (EditText)findViewById(R.id.et_verify);
		codeInput.setVisibility(View.GONE);
		
		codeCountView = (TextView)findViewById(R.id.tv_code_count);
		codeCountView.setVisibility(View.GONE);
		codeCountView.setOnClickListener(this);
		
		((TextView)findViewById(R.id.title)).setText("修改账号");
		btnSubmit.setText("绑定");
		btnSubmit.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			exitWithAnimation();
			break;
		case R.id.btn_text:
			// Which step runs depends on code-field visibility, which only startCountdown turns
			// on; before that a tap submits the phone.
			if(isCodeFieldVisible()){
				submitCode();
			}else{
				submitPhone();
			}
			break;
		case R.id.tv_code_count://倒计时结束后点击重新开始倒计时
			if(!codeSent) startCountdown();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Plays the slide-out animation after the default back handling finishes the activity.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void exitWithAnimation(){
		finish();
		// The transition is set right after finish() so it applies to this exit.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private boolean isCodeFieldVisible(){
		return codeInput.getVisibility() == View.VISIBLE;
	}

	private void submitPhone() {
		phone = phoneInput.getText().toString();
		// Only the length is tested: a 10-character entry shows the toast and sends nothing.
		if(phone.length() != 11){
			ToastUtil.showMessage("请输入11位手机号");
		}else{
			requestSmsCode();
		}
	}
	
	/**
	 * Switches the form from phone entry to code entry, relabels submit, and starts the 60-second
	 * countdown.
	 */
	private void startCountdown(){
		phoneInput.setVisibility(View.GONE);
		codeInput.setVisibility(View.VISIBLE);
		btnSubmit.setText("保存");
		
		codeSent = true;
		Message msg = handler.obtainMessage(83);
		msg.arg1 = 60;
		msg.sendToTarget();
		codeCountView.setVisibility(View.VISIBLE);
	}

	private void submitCode() {
		String code = codeInput.getText().toString();
		if(TextUtils.isEmpty(code)){
			ToastUtil.showMessage("请输入您收到的验证码");
		}else if(code.length() < 6){
			ToastUtil.showMessage("请输入正确的6位验证码");
		}else{
			bindPhone(code);
		}
	}
	
	private void requestSmsCode(){
		//请求中的判断不阻止再次请求
		if(isRequesting()){}
		
		LoadingDialog.showLoading(this);
		
		final HashMap<String, String> p = new HashMap<String, String>();
		// The request carries the sms_type and phone values; the reply's error field picks message
		// 81 or 82.
		p.put("sms_type", "4");
		p.put("phone", phone);
		ApiClient.getInstance().sendRequest(604, p, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(handler != null){
					handler.obtainMessage(82).sendToTarget();
				}
				Log.i("tracklog", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try{
					int error = response.getInt("error");
					if(error == 0){
						if(handler != null){
							Message msg = handler.obtainMessage(81);
							msg.obj = phone;
							msg.sendToTarget();
						}
						Log.i("tracklog","Track Share Success data:"+response);
					}else{
						if(handler != null){
							Message msg = handler.obtainMessage(82);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("tracklog", "Track 11111 Fail");
					}
				}catch(Exception e){
					// A reply without an integer error field lands here and reports failure with
					// no code.
					if(handler != null){
						handler.obtainMessage(82).sendToTarget();
					}
					Log.i("tracklog", "Track 22222 Fail");
				}
			}
		});
	}
	
	private void bindPhone(String code){
		//请求中的判断不阻止再次请求
		if(isRequesting()){}
		
		LoadingDialog.showLoading(this);

		final HashMap<String, String> p = new HashMap<String, String>();
		// The bind sends the current user's uid, the phone from the first step and the typed code;
		// success posts 84, failure 85.
		p.put("uid", AccountManager.getInstance().getUid());
		p.put("phone", phone);
		p.put("verification_code", code);
		ApiClient.getInstance().sendRequest(315, p, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(handler != null){
					handler.obtainMessage(85).sendToTarget();
				}
				Log.i("tracklog", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try{
					int error = response.getInt("error");
					if(error == 0){
						if(handler != null){
							handler.obtainMessage(84).sendToTarget();
						}
						Log.i("tracklog","Track Share Success data:"+response);
					}else{
						if(handler != null){
							Message msg = handler.obtainMessage(85);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("tracklog", "Track 11111 Fail");
					}
				}catch(Exception e){
					if(handler != null){
						handler.obtainMessage(85).sendToTarget();
					}
					Log.i("tracklog", "Track 22222 Fail");
				}
			}
		});
	}
	
	private boolean isRequesting(){
		return requestTime != 0;
	}
}
