/*
 * Shows and submits the rice group application form, which holds name, phone, birthday and
 * address. onCreate calls loadApplyInfo, which shows the loading dialog and sends request 31 with
 * the user id; ApplyInfoLoadCallback handles the reply. fillApplyInfo puts saved data in the
 * fields, and showFailLayout shows the retry layout. The submit button checks the fields and sends
 * request 32, and requestSave sends request 85 with only the user id. Each request opens the
 * shared loading dialog, and dismissLoading closes it.
 */
package com.dalmetia.ricedonate.more.page;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.network.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;

import java.util.HashMap;

public class RiceGroupApplyInfoActivity extends MBaseActivity implements
		OnClickListener {
	private Button btnBack;

	Handler handler;

	EditText nameEdit, phoneEdit, birthEdit, addressEdit;

	private Button submitButton;

	RelativeLayout failLayout;
	private LinearLayout loadFailLayout;

	{
		new ApplyInfoInit();
	}

	LoadingDialog loadingDialog;

	/**
	 * Creates the dialog only when none exists, so repeated calls reuse it. Each call still gives
	 * it a fresh cancel listener before showing it.
	 */
	final void showLoading() {
		LoadingCancelListener listener = new LoadingCancelListener();
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		loadingDialog.setOnCancelListener(listener);
		loadingDialog.show();
	}

	/**
	 * Clears the field after dismissing, so the next showLoading builds a new dialog. With no
	 * dialog, the call does nothing.
	 */
	static void dismissLoading(RiceGroupApplyInfoActivity activity) {
		if (activity.loadingDialog != null) {
			activity.loadingDialog.dismiss();
			activity.loadingDialog = null;
		}
	}

	/**
	 * Copies the four values into the edit fields, replacing whatever the user had typed.
	 */
	static void fillApplyInfo(RiceGroupApplyInfoActivity activity, ApplyInfo applyInfo) {
		activity.nameEdit.setText(applyInfo.name);
		activity.phoneEdit.setText(applyInfo.phone);
		activity.birthEdit.setText(applyInfo.birthday);
		activity.addressEdit.setText(applyInfo.address);
	}

	/**
	 * Hides the failure layout first, so a retry starts from a plain form. The loading dialog
	 * stays up until dismissLoading.
	 */
	private void loadApplyInfo() {
		failLayout.setVisibility(View.GONE);
		showLoading();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AccountManager.getInstance().getUid());
		RequestManager.getInstance().sendRequest(31, params,
				new ApplyInfoLoadCallback(this));
	}

	static void onSubmitSuccess(RiceGroupApplyInfoActivity activity) {
		ToastHelper.showToast(activity, "申请成功", false);
	}

	static void onSubmitFail(RiceGroupApplyInfoActivity activity) {
		ToastHelper.showToast(activity, "申请失败，请检查网络", false);
	}

	static void showFailLayout(RiceGroupApplyInfoActivity activity) {
		activity.failLayout.setVisibility(View.VISIBLE);
	}

	static void requestSave(RiceGroupApplyInfoActivity activity) {
		activity.showLoading();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", AccountManager.getInstance().getUid());
		RequestManager.getInstance().sendRequest(85, params,
				new ApplySaveCallback(activity));
	}

	static void onSaveFail(RiceGroupApplyInfoActivity activity) {
		ToastHelper.showToast(activity, "保存失败，请检查网络", false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The inner failure view retries the load.
		case R.id.ll_load_fail:
			loadApplyInfo();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_text:
			// Fields are checked in form order, and the first empty one stops submission with its
			// own toast. Only an exactly empty string is rejected, so a field of spaces passes.
			if (nameEdit.getText().toString().equals("")) {
				ToastHelper.showToast(this, "姓名不能为空", false);
				return;
			}
			if (phoneEdit.getText().toString().equals("")) {
				ToastHelper.showToast(this, "电话不能为空", false);
				return;
			}
			if (birthEdit.getText().toString().equals("")) {
				ToastHelper.showToast(this, "生日不能为空", false);
				return;
			}
			if (addressEdit.getText().toString().equals("")) {
				ToastHelper.showToast(this, "地址不能为空", false);
				return;
			}
			// Each field goes under its own server key: birthday as "birthday" and the others with
			// a contact_ prefix. ApplySubmitCallback handles the reply.
			ApplyInfo applyInfo = new ApplyInfo();
			applyInfo.name = nameEdit.getText().toString();
			applyInfo.phone = phoneEdit.getText().toString();
			applyInfo.birthday = birthEdit.getText().toString();
			applyInfo.address = addressEdit.getText().toString();
			showLoading();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("uid", AccountManager.getInstance().getUid());
			params.put("contact_name", applyInfo.name);
			params.put("contact_phone", applyInfo.phone);
			params.put("contact_addr", applyInfo.address);
			params.put("birthday", applyInfo.birthday);

			RequestManager.getInstance().sendRequest(32,
					params, new ApplySubmitCallback(this));

			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rice_group_apply_info);

		handler = new ApplyInfoHandler(this, this);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("米友团资料");

		submitButton = (Button) findViewById(R.id.btn_text);
		submitButton.setText("完成");
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.et_name);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		birthEdit = (EditText) findViewById(R.id.et_birth);
		addressEdit = (EditText) findViewById(R.id.et_address);

		failLayout = (RelativeLayout) findViewById(R.id.rl_load_fail);
		loadFailLayout = (LinearLayout) findViewById(R.id.ll_load_fail);
		loadFailLayout.setOnClickListener(this);

		// Loading starts only after every view lookup, since loadApplyInfo uses failLayout.
		loadApplyInfo();
	}

}
