/*
 * Screen for entering an SMS verification code, shared by four flows that intent extras select:
 * bind registration, phone change, registration and password reset. onCreate reads the AccountInfo
 * from "login_bean" and the flags, sets the title, queues the first countdown tick for
 * CountdownHandler, and sends the first SMS unless "is_reset" is true. Tapping finish picks
 * exactly one request from the flags and shows the loading dialog, which the static hideLoading
 * closes. The countdown field is shared by onClick, updateResendText and the handler, and a resend
 * is accepted only when it is zero.
 */
package com.dalmetia.ricedonate.framework.account.login;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;

import java.util.HashMap;

/**
 * 填写短信验证码
 */
public class IdentifyingActivity extends MBaseActivity implements View.OnClickListener {
	EditText codeInput;
	
	TextView finishButton;
	private TextView resendButton;
	private TextView phoneText;
	
	AccountInfo loginBean;
	
	/**
	 * Seconds before a resend is allowed. It is set to 60 at start and again on each accepted
	 * resend.
	 */
	int countdown = 60;
	boolean isRegister = false;
	boolean isBindRegister = false;
	boolean isChangePhone = false;
	
	LoadingDialog loadingDialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back :
				this.finish();
				break;
			case R.id.tv_finish :
				// An empty code shows a toast and sends nothing. Any non-empty length is sent,
				// even though updateFinishButton only highlights at exactly 6.
				if (codeInput.getEditableText().toString().length() == 0) {
					ToastHelper.showToast(IdentifyingActivity.this, "请输入验证码", false);
					break;
				}

				// The checks run in order, so if several extras are true, bind wins, then phone
				// change, then registration. With none set, the reset-password request runs.
				if (isBindRegister) {
					showLoading();
					
					AccountInfo bean = loginBean;
					
					HashMap<String, Object> temp = new HashMap<String, Object>();
					temp.put("passport", bean.account);
					temp.put("password", bean.password);
					temp.put("nickname", AccountManager.getInstance().getNickname());
					// Concatenating with "" turns sex into its string form.
					temp.put("sex", bean.sex + "");
					temp.put("verification_code", codeInput.getEditableText().toString());
					temp.put("uid", AccountManager.getInstance().getUid());
					temp.put("reg_type", "third_party_bind");
					
					RequestManager.getInstance().request(61, temp, new ThirdPartyBindCallback(this));
				}
				else if (this.isChangePhone) {
					showLoading();
					
					HashMap<String, Object> temp = new HashMap<String, Object>();
					temp.put("uid", AccountManager.getInstance().getUid());
					temp.put("phone", loginBean.account);
					temp.put("verification_code", codeInput.getEditableText().toString());
					
					RequestManager.getInstance().request(40, temp, new ChangePhoneCallback(this));
				} else {
					if (isRegister) {
						showLoading();
						
						HashMap<String, Object> temp = new HashMap<String, Object>();
						temp.put("phone", loginBean.account);
						temp.put("verification_code", codeInput.getEditableText().toString());
						temp.put("uid", AccountManager.getInstance().getUid());
						
						RequestManager.getInstance().request(63, temp, new RegisterVerifyCallback(IdentifyingActivity.this));
						
					} else {
						showLoading();
						
						HashMap<String, Object> temp = new HashMap<String, Object>();
						temp.put("phone", loginBean.account);
						temp.put("password", loginBean.password);
						temp.put("verification_code", codeInput.getEditableText().toString());
						temp.put("uid", AccountManager.getInstance().getUid());
						
						// The reset flow sends the new password from loginBean together with the
						// code.
						RequestManager.getInstance().request(403, temp,  new ResetPasswordCallback(this));
					}
				}
				
				break;
			case R.id.tv_resend :
				// Taps during the countdown are ignored.
				if (countdown == 0) {
					countdown = 60;
					
					this.updateResendText();
					// With a positive countdown, updateResendText has just queued message 0.
					// Removing it and posting one again leaves exactly one tick queued.
					handler.removeMessages(0);
					handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
					
					this.sendCode();
				}
				break;
		}
	}
	
	/**
	 * Builds the resend label. At zero or below, "重新发送" is orange and underlined. Otherwise it is
	 * gray with the seconds left; for example, countdown 42 shows "请等待 42s 后重新发送". In that case
	 * message 0 is queued again one second later.
	 */
	final void updateResendText() {
		if (countdown <= 0) {
			SpannableStringBuilder agreementBuilder = new SpannableStringBuilder();
			agreementBuilder.append("未收到短信？请点击");
			
			// second and third bound the span placed on "重新发送".
			int second = agreementBuilder.length();
			agreementBuilder.append("重新发送");
			int third = agreementBuilder.length();
			
			agreementBuilder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.orange1)), second, third, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			agreementBuilder.setSpan(new UnderlineSpan(), second, third, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			resendButton.setText(agreementBuilder);
		} else {
			SpannableStringBuilder agreementBuilder = new SpannableStringBuilder();
			agreementBuilder.append("未收到短信？请等待 " + countdown + "s 后");
			
			int second = agreementBuilder.length();
			agreementBuilder.append("重新发送");
			int third = agreementBuilder.length();
			
			agreementBuilder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.gray9)), second, third, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			agreementBuilder.setSpan(new UnderlineSpan(), second, third, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			resendButton.setText(agreementBuilder);
			
			handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
		}
	}

	Handler handler = new CountdownHandler(IdentifyingActivity.this, IdentifyingActivity.this);
	
	private void sendSms(String phone, int type) {
		// An empty phone string sends no request.
		if (!phone.equals("")) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("phone", phone);
			temp.put("sms_type", "" + type);
			
			RequestManager.getInstance().request(64, temp, new SendSmsCallback(this));
		}
	}
	
	private void sendCode() {
		// Registration sends sms_type 1. Every other flow, including bind and phone change, sends
		// 3.
		if (isRegister) {
			this.sendSms(loginBean.account, 1);
		} else {
			this.sendSms(loginBean.account, 3);
		}
	}
	
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		loadingDialog.show();
	}
	
	// 关闭加载框
	static void hideLoading(IdentifyingActivity activity) {
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.dismiss();
			// Nulling the field lets showLoading build a new dialog next time.
			activity.loadingDialog = null;
		}
	}
	
	// 验证码满6位时高亮完成按钮
	static void updateFinishButton(IdentifyingActivity activity) {
		// Only exactly 6 characters turn the button orange; 5 or 7 stay gray.
		if (activity.codeInput.getEditableText().toString().length() == 6) {
			activity.finishButton.setBackgroundResource(R.drawable.round_button_orange1);
		} else {
			activity.finishButton.setBackgroundResource(R.drawable.round_button_gray5);
		}
		// The bind, phone-change and reset flows relabel the button "完成". Registration keeps the
		// layout's text.
		if (activity.isBindRegister || activity.isChangePhone || activity.getIntent().getBooleanExtra("is_reset", false)) {
			activity.finishButton.setText("完成");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.identifying_activity);
		
		if (!this.getIntent().hasExtra("login_bean")) {
			this.finish();
		}
		loginBean = (AccountInfo) this.getIntent().getSerializableExtra("login_bean");
		
		isRegister = this.getIntent().getBooleanExtra("is_reg", false);
		isBindRegister = this.getIntent().getBooleanExtra("bind_register_mark", false);
		isChangePhone = this.getIntent().getBooleanExtra("is_change_phone", false);
		
        this.findViewById(R.id.btn_back).setOnClickListener(this);
        if (isBindRegister) {
        	((TextView) this.findViewById(R.id.title)).setText("绑定手机号");
        } else if (isChangePhone) {
        	((TextView) this.findViewById(R.id.title)).setText("修改账号");
        } else if (isRegister) {
        	((TextView) this.findViewById(R.id.title)).setText("注册");
        } else {
        	((TextView) this.findViewById(R.id.title)).setText("重设密码");
        }
        
        codeInput = (EditText) this.findViewById(R.id.et_code);
        codeInput.addTextChangedListener(new CodeInputWatcher(IdentifyingActivity.this));
        
        phoneText = (TextView) this.findViewById(R.id.tv_phone_num);
        // The number is shown with a "+86 " prefix.
        phoneText.setText("+86 " + loginBean.account);
        
        finishButton = (TextView) this.findViewById(R.id.tv_finish);
        finishButton.setOnClickListener(this);
        resendButton = (TextView) this.findViewById(R.id.tv_resend);
        resendButton.setOnClickListener(this);
        
        // The first countdown tick is queued one second after launch.
        handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
        
        boolean isReset = this.getIntent().getBooleanExtra("is_reset", false);
        
        // When "is_reset" is set, no SMS is sent on entry.
        if (!isReset) {
            sendCode();        	
        }
	}
}
