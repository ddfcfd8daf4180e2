/*
 * Runs the phone-number sign-up screen, which doubles as a phone-binding screen when the starting
 * intent carries bind_register_mark. On click, a typed phone and password are checked and sent as
 * request 63 with the user's uid. The WeChat, QQ and Weibo buttons start third-party sign-in, and
 * any AccountInfo later posted on EventBus is forwarded as request 402. The shared loginBean
 * collects the account, password, type and a company code returned by CompanyCodeActivity.
 * EventBus registration is made in onCreate and restored in onResume so that events reach the
 * screen while it is visible.
 */
package com.dalmetia.ricedonate.framework.account.login;

import de.greenrobot.event.EventBus;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.fetchrice.data.RiceDataManager;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.torletor.demo.frame.social.qq.QqAuthHelper;
import com.torletor.demo.frame.social.sina.SinaAuthHelper;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class RegisterActivity extends MBaseActivity implements View.OnClickListener {
	
	private QqAuthHelper qqLogin;	//qq登陆
	private SinaAuthHelper weiboLogin;	//微博登录
	private IWXAPI wxApi;
	private LoadingDialog loadingDialog;
	
	private View bottomLayout;
	private TextView agreementView;
	TextView registerButton;
	private View weixinLoginView;
	private View qqLoginView;
	private View weiboLoginView;
	EditText phoneEdit;
	EditText passwordEdit;
	
	/**
	 * Filled by the register click, replaced wholesale by an EventBus event, and given a company
	 * code by onActivityResult.
	 */
	AccountInfo loginBean = new AccountInfo();
	/**
	 * True in bind mode; it changes the title and button text and hides the login link, agreement
	 * and bottom layout.
	 */
	boolean bindMark = false;
	
	/**
	 * onDestroy clears pending messages 0, 1 and 2 so none are handled after the screen is gone.
	 */
	Handler handler = new RegisterHandler(this, this);
	
	HttpResponse response = null;
	HttpEntity entity = null;
	
	/**
	 * The dialog is created once and reused until dismissLoading drops it, so repeated calls never
	 * stack dialogs.
	 */
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(RegisterActivity.this);
		}
		loadingDialog.show();
	}
	
	/**
	 * Runs RegisterTask on a new thread rather than on the UI thread.
	 */
	static void startRequestThread(RegisterActivity activity, String first, String second) {
		new Thread(new RegisterTask(activity, first, second)).start();
	}
	
	/**
	 * Maps an AccountInfo onto request 402: account goes out as openid, along with password,
	 * account_type, access_token and the current uid; ThirdLoginListener handles the reply.
	 */
	final void sendRegisterRequest(AccountInfo bean) {
		showLoading();
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", AccountManager.getInstance().getUid());
		map.put("openid", bean.account);
		map.put("password", bean.password);
		map.put("account_type", bean.accountType);
		map.put("access_token", bean.accessToken);
		RequestManager.getInstance().send(402, map, new ThirdLoginListener(this));
	}
	
	final void dismissLoading() {
		// The reference is dropped only when the dialog is showing; a created but hidden dialog is
		// kept for reuse.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	// 手机号为11位且密码至少6位时按钮显示为可用颜色
	static void updateRegisterButton(RegisterActivity activity) {
		// For example, "13800000000" with "abc123" gives 11 and 6, so the button turns orange; the
		// 16-character password limit is checked only on click.
		if (activity.phoneEdit.getEditableText().toString().length() == 11
				&& activity.passwordEdit.getEditableText().toString().length() >= 6) {
			activity.registerButton.setBackgroundResource(R.drawable.round_button_orange1);
		} else {
			activity.registerButton.setBackgroundResource(R.drawable.round_button_gray5);
		}
	}
	
	// 接收登录信息事件并发送请求
	public void onEventMainThread(AccountInfo bean) {
		// Replacing the object means fields set earlier on loginBean, such as a company code, are
		// not kept.
		loginBean = bean;
		sendRegisterRequest(bean);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Weibo helper sees every result first, whatever the request code.
		if (weiboLogin.isAvailable()) {
			weiboLogin.handleResult(requestCode, resultCode, data);
		}
		// Switches on the result code; 11 is the value handled for the company-code screen, which
		// is started with request code 11 below.
		switch (resultCode) {
			case 11:
				loginBean.code = data.getStringExtra("code");
				// A company code has been received, so the alternative sign-in options and the
				// login link are hidden.
				bottomLayout.setVisibility(View.INVISIBLE);
				findViewById(R.id.tv_to_login).setVisibility(View.INVISIBLE);
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_to_login:
			Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_user_agreement: {
			Intent agreementInent = new Intent(this, FaqWebViewActivity.class);
			agreementInent.putExtra("url_name", "user_protocol");
			agreementInent.putExtra("is_no_commit", true);
			startActivity(agreementInent);
			break;
		}
		case R.id.ll_login_weixin: {
			// The loading dialog stays up while the WeChat app handles the request; onResume
			// dismisses it when the user comes back.
			showLoading();
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo";
			try {
				// A failure to send is only logged, and the user gets no message.
				wxApi.sendReq(req);
			} catch (Exception e) {
				Log.e("yixi", "e:" + e);
			}
			break;
		}
		case R.id.ll_login_qq: {
			qqLogin.login(new QqLoginListener(this));
			break;
		}
		case R.id.ll_login_weibo: {
			weiboLogin.login(new WeiboLoginListener(this));
			break;
		}
		case R.id.ll_login_qiye: {
			Intent companyIntent = new Intent(RegisterActivity.this, CompanyCodeActivity.class);
			// Request code 11 pairs with the case 11 branch in onActivityResult.
			startActivityForResult(companyIntent, 11);
			break;
		}
		case R.id.tv_register: {
			final String phone = phoneEdit.getText().toString();
			final String password = passwordEdit.getText().toString();

			if (phone.length() == 0 && phone.length() == 0) {
				ToastHelper.showToast("请输入手机号和密码");
				break;
				
			} else if (phone.length() != 11) {
				ToastHelper.showToast("手机号应该是11位数字");
				break;

			} else if (password.length() < 6) {
				ToastHelper.showToast("密码长度在6位以上");
				break;

			} else if (password.length() > 16) {
				ToastHelper.showToast("密码长度在16位以下");
				break;

			} else {
				// loginBean is filled before the request, with type "0" for a phone account, so it
				// is ready when the check-code reply arrives.
				loginBean.account = phone;
				loginBean.password = password;
				loginBean.accountType = "0";
				showLoading();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("phone", phone);
				params.put("uid", AccountManager.getInstance().getUid());
				// Request 63 carries the phone and uid; CheckCodeListener also receives the phone
				// for use once the reply comes back.
				RequestManager.getInstance().send(63, params, new CheckCodeListener(this, phone));
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		
		bindMark = getIntent().getBooleanExtra("bind_register_mark", false);
		
		qqLogin = new QqAuthHelper(this);
		weiboLogin = new SinaAuthHelper(this);
		// The WeChat API object must be created and registered here, before any click on the
		// WeChat button can use it.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		if (bindMark) {
			((TextView) findViewById(R.id.title)).setText("绑定手机号");
		} else {
			((TextView) findViewById(R.id.title)).setText("注册");
		}
		findViewById(R.id.tv_to_login).setOnClickListener(this);
		
		registerButton = (TextView) findViewById(R.id.tv_register);
		registerButton.setOnClickListener(this);
		
		agreementView = (TextView) findViewById(R.id.tv_user_agreement);
		agreementView.setOnClickListener(this);
		
		SpannableStringBuilder highText = new SpannableStringBuilder();
		highText.append("点击按钮，表示您同意我们的");
		
		// The prefix is 13 characters, so the span covers characters 13 to 17, only the link text;
		// EXCLUSIVE_EXCLUSIVE keeps text added at either edge unstyled.
		int start = highText.length();
		highText.append("用户协议");
		int end = highText.length();
		highText.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.orange1)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 下划线
		highText.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		agreementView.setText(highText);
		
		qqLoginView = findViewById(R.id.ll_login_qq);
		qqLoginView.setOnClickListener(this);
		
		weiboLoginView = findViewById(R.id.ll_login_weibo);
		weiboLoginView.setOnClickListener(this);
		
		weixinLoginView = findViewById(R.id.ll_login_weixin);
		weixinLoginView.setOnClickListener(this);
		findViewById(R.id.ll_login_qiye).setOnClickListener(this);
		
		phoneEdit = (EditText) findViewById(R.id.ed_passport);
		phoneEdit.addTextChangedListener(new RegisterPhoneWatcher(this));
		
		passwordEdit = (EditText) findViewById(R.id.ed_password);
		passwordEdit.addTextChangedListener(new RegisterPasswordWatcher(this));
		
		bottomLayout = findViewById(R.id.rl_bottom);
		
		if (bindMark) {
			bottomLayout.setVisibility(View.INVISIBLE);
			agreementView.setVisibility(View.INVISIBLE);
			findViewById(R.id.tv_to_login).setVisibility(View.INVISIBLE);
			registerButton.setText("绑定");
		}
		
		// Registers for events here, and in onResume when not already registered; onPause and
		// onDestroy unregister to match.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		EventBus.getDefault().unregister(this);
		// These are the message codes this screen's handler may have pending.
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(2);
		RiceDataManager.getInstance().removeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Closes any dialog left open from a third-party sign-in that returned to this screen.
		dismissLoading();
		
		// Registering an already registered subscriber makes EventBus throw, hence the check.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
}
