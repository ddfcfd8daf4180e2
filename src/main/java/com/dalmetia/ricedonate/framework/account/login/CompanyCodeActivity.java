/*
 * Collects an invite code and sends it to the server. Tapping next shows a loading dialog and
 * sends the code with the current uid through RequestManager, and CompanyCodeCallback receives the
 * reply. The static hideLoading and returnCode take the activity as an argument so code outside
 * this class can close the dialog or hand the code back. Text changes are routed to
 * CompanyCodeWatcher.
 */
package com.dalmetia.ricedonate.framework.account.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;

import java.util.HashMap;

/**
 * 填写企业邀请码
 */
public class CompanyCodeActivity extends MBaseActivity implements View.OnClickListener {
	TextView nextButton;
	EditText codeInput;
	
	LoadingDialog loadingDialog;

	// 关闭加载框
	static void hideLoading(CompanyCodeActivity activity) {
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.dismiss();
			// Clearing the field makes the next tap create a fresh dialog instead of showing a
			// dismissed one again.
			activity.loadingDialog = null;
		}
	}

	// 把填写的邀请码返回给上一个界面
	static void returnCode(CompanyCodeActivity activity) {
		Intent intent = new Intent();
		intent.putExtra("code", activity.codeInput.getEditableText().toString());
		// The code travels in the "code" extra under result code 11, and finish() follows at once
		// so the starting screen can read it.
		activity.setResult(11, intent);
		activity.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back :
				this.finish();
				break;
			case R.id.tv_next :
				String code = codeInput.getEditableText().toString();
				
				// The dialog is created lazily and reused across taps while it is still held.
				if (loadingDialog == null) {
					loadingDialog = LoadingDialog.create(this);
				}
				loadingDialog.show();
				
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("invite_code", code);
				temp.put("uid", AccountManager.getInstance().getUid());
				
				RequestManager.getInstance().request(63, temp, new CompanyCodeCallback(CompanyCodeActivity.this));
				
				break;
		}
	}

	Handler handler = new CompanyCodeHandler(CompanyCodeActivity.this, CompanyCodeActivity.this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.company_code_activity);
		
        this.findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) this.findViewById(R.id.title)).setText("企业用户注册");
		
        nextButton = (TextView) this.findViewById(R.id.tv_next);
        nextButton.setOnClickListener(this);
        
        codeInput = (EditText) this.findViewById(R.id.et_code);
        codeInput.addTextChangedListener(new CompanyCodeWatcher(CompanyCodeActivity.this));
	}
}
