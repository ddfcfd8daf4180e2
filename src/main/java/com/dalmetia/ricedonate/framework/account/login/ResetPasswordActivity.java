/*
 * Collects a phone number and a new password, checks them, and asks the server for a reset SMS
 * with request 64. ResetCheckCodeListener handles the reply. openIdentifyingPage then passes the
 * phone and password to IdentifyingActivity as a serialized AccountInfo. Two text watchers keep
 * the next button's colour in step with the same length rules that the click enforces.
 */
package com.dalmetia.ricedonate.framework.account.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.help.ToastHelper;

import java.util.HashMap;

public class ResetPasswordActivity extends MBaseActivity implements View.OnClickListener {

	TextView nextButton;
	EditText phoneEdit;
	EditText passwordEdit;

	/**
	 * A static wrapper, so code outside the activity instance, such as a listener, can show a
	 * server code toast.
	 */
	static void showCodeToast(int code) {
		ToastHelper.showCodeToast(code);
	}

	// 手机号为11位且密码为6到16位时按钮显示为可用颜色
	static void updateNextButton(ResetPasswordActivity activity) {
		// Unlike the register screen, this also checks the 16-character limit; for example, a
		// 17-character password leaves the button grey.
		if (activity.phoneEdit.getEditableText().toString().length() == 11
				&& activity.passwordEdit.getEditableText().toString().length() >= 6
				&& activity.passwordEdit.getEditableText().toString().length() <= 16) {
			activity.nextButton.setBackgroundResource(R.drawable.round_button_orange1);
		} else {
			activity.nextButton.setBackgroundResource(R.drawable.round_button_gray5);
		}
	}

	/**
	 * Reads the current field values, so it must run while the fields still hold what was
	 * validated; accessToken is set to an empty string for a phone account.
	 */
	static void openIdentifyingPage(ResetPasswordActivity activity) {
		String phone = activity.phoneEdit.getText().toString();
		String password = activity.passwordEdit.getText().toString();
		AccountInfo bean = new AccountInfo();
		bean.account = phone;
		bean.password = password;
		bean.accountType = "0";
		bean.accessToken = "";
		Intent intent = new Intent(activity, IdentifyingActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("login_bean", bean);
		intent.putExtras(bundle);
		// The extra "is_reset" marks this as a password reset.
		intent.putExtra("is_reset", true);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reset_password_activity);
		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("重设密码");

		nextButton = (TextView) findViewById(R.id.tv_next);
		nextButton.setOnClickListener(this);

		phoneEdit = (EditText) findViewById(R.id.ed_passport);
		phoneEdit.addTextChangedListener(new ResetPhoneWatcher(this));

		passwordEdit = (EditText) findViewById(R.id.ed_password);
		passwordEdit.addTextChangedListener(new ResetPasswordWatcher(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_next: {
			String phone = phoneEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			// Checks run in order and stop at the first failure; for example, a 10-digit phone
			// shows the phone toast even if the password is also too short.
			if (phone.length() != 11) {
				ToastHelper.showToast("手机号应该是11位数字");
				break;
			} else if (password.length() < 6) {
				ToastHelper.showToast("密码长度在6位以上");
				break;
			} else if (password.length() > 16) {
				ToastHelper.showToast("密码长度在16位以下");
				break;
			} else if (!phone.equals("")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("phone", phone);
				// sms_type is sent as the string "3".
				map.put("sms_type", new StringBuilder(String.valueOf(3)).toString());
				// Request 64 sends the reset SMS; ResetCheckCodeListener decides what happens
				// after the server answers.
				RequestManager.getInstance().send(64, map, new ResetCheckCodeListener(this));
				break;
			} else {
				break;
			}
		}
		default:
			break;
		}
	}
}
