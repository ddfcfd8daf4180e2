/*
 * Login screen offering phone-and-password login plus QQ, Weibo and WeChat authorization. Password
 * login validates input, fills an AccountInfo and sends it through RequestManager with
 * PasswordLoginCallback. The third-party path ends in loginWithThird, which sends openid, account
 * type and token with ThirdLoginCallback. AccountInfo events posted on EventBus reach
 * onEventMainThread and start that path. Registration happens in onCreate and onResume and is
 * removed in onPause and onDestroy, so events arrive only while the screen is in the foreground.
 */
package com.dalmetia.ricedonate.framework.account.login;

import de.greenrobot.event.EventBus;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.data.RiceDataManager;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.torletor.demo.frame.social.qq.QqAuthHelper;
import com.torletor.demo.frame.social.sina.SinaAuthHelper;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 登陆界面
 */
public class LoginActivity extends MBaseActivity implements View.OnClickListener {

	private TextView forgetText;
	private View qqButton;
	private View weiboButton;
	private View weixinButton;
	
	private EditText passportInput;
	EditText passwordInput;
	
	TextView loginButton;

	AccountInfo loginBean;
	
	private QqAuthHelper qqHelper;
    private SinaAuthHelper weiboHelper;
    private IWXAPI wxApi;
	
    private LoadingDialog loadingDialog;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back :
				this.finish();
				break;
			case R.id.tv_to_register :
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				this.finish();
				break;
			case R.id.tv_forget :
				Intent intent1 = new Intent(LoginActivity.this, ResetPasswordActivity.class);
				startActivity(intent1);
				break;
			case R.id.tv_login :
				String passport = passportInput.getText().toString();
				String password = passwordInput.getText().toString();
				
				// Checks run in order: empty passport first, then password length 6 to 16
				// inclusive. For example, a 5-character password gets the too-short toast. Beyond
				// emptiness, the passport content is not checked.
				if (passport.length() == 0) {
					ToastHelper.show("请输入手机号和密码");
					// Returning rather than breaking leaves onClick immediately, with no dialog
					// and no request.
					return ;
				}
				if (password.length() < 6) {
					ToastHelper.show("密码长度在6位以上");
					return ;
				}
				if (password.length() > 16) {
					ToastHelper.show("密码长度在16位以下");
					return ;
				}
				
				loginBean = new AccountInfo();
				loginBean.account = passport;
				loginBean.password = password;
				// Password login sends account_type "0" and an empty access_token, the same keys
				// the third-party login fills.
				loginBean.accountType = "0";
				loginBean.accessToken = "";

				AccountInfo bean = loginBean;
				showLoading();
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("uid", AccountManager.getInstance().getUid());
				temp.put("passport", bean.account);
				temp.put("password", bean.password);
				temp.put("account_type", bean.accountType);
				temp.put("access_token", bean.accessToken);

				RequestManager.getInstance().request(62, temp, new PasswordLoginCallback(LoginActivity.this));
				break;
			case R.id.ll_login_qq :
				// The QQ result goes to QqLoginListener, and no loading dialog is shown here.
				qqHelper.login(new QqLoginListener(LoginActivity.this));
				break;
			case R.id.ll_login_weixin :
				// The dialog is shown before the WeChat auth request, and onResume hides it when
				// the user comes back.
				showLoading();
				
				SendAuth.Req req = new SendAuth.Req();
	    		req.scope = "snsapi_userinfo";
	            req.state = "wechat_sdk_demo";
				// An exception from sendReq is only logged, so the dialog stays up until the next
				// onResume.
				try {
		            wxApi.sendReq(req);
				} catch (Exception e) {
					Log.e("app_log", "e:" + e);
				}
				
				break;
			case R.id.ll_login_weibo :
				weiboHelper.login(new WeiboLoginListener(LoginActivity.this));
				break;
		}
	}
	
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(LoginActivity.this);
		}
		loadingDialog.show();
	}
	
	// 在后台线程中执行请求
	static void runRequestThread(LoginActivity activity, String first, String second) {
		new Thread(new RequestRunnable(activity, first, second)).start();
	}
	
	/**
	 * bean.account is sent as the openid.
	 */
	final void loginWithThird(AccountInfo bean) {
		showLoading();
		HashMap<String, Object> temp = new HashMap<String, Object>();
		
		temp.put("openid", bean.account);
		temp.put("account_type", bean.accountType);
		temp.put("access_token", bean.accessToken);

		RequestManager.getInstance().request(402, temp, new ThirdLoginCallback(LoginActivity.this));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only while the Weibo helper reports ready, and every request code
		// is passed along to it.
		if (this.weiboHelper.isReady()) {
			this.weiboHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	final void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			// Nulling the field makes showLoading build a fresh dialog.
			loadingDialog = null;
		}
	}
	
	// 密码长度在6到16位之间时高亮登录按钮
	static void updateLoginButton(LoginActivity activity) {
		// The inclusive bounds 6 and 16 match the checks applied on a login tap.
		if (activity.passwordInput.getEditableText().toString().length() >= 6
				&& activity.passwordInput.getEditableText().toString().length() <= 16) {
			activity.loginButton.setBackgroundResource(R.drawable.round_button_orange1);
		} else {
			activity.loginButton.setBackgroundResource(R.drawable.round_button_gray5);
		}
	}
	
	HttpResponse httpResponse = null;
	HttpEntity httpEntity = null;
	
	Handler handler = new LoginHandler(LoginActivity.this, LoginActivity.this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_activity);
		
		loginBean = null;
		
		qqHelper = new QqAuthHelper(this);
        weiboHelper = new SinaAuthHelper(this);
        
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // registerApp is given the same id passed to createWXAPI, before any sendReq.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        
		this.findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) this.findViewById(R.id.title)).setText("登录");
        
        this.findViewById(R.id.tv_to_register).setOnClickListener(this);
        
        loginButton = (TextView) this.findViewById(R.id.tv_login);
        loginButton.setOnClickListener(this);
        forgetText = (TextView) this.findViewById(R.id.tv_forget);
        forgetText.setOnClickListener(this);
        
        SpannableStringBuilder agreementBuilder = new SpannableStringBuilder();
        agreementBuilder.append("忘记密码？别急，");
        
        int second = agreementBuilder.length();
        agreementBuilder.append("点击这里");
        int third = agreementBuilder.length();
        agreementBuilder.append("重新设置");
        
        // Only "点击这里" between second and third is orange and underlined. The trailing "重新设置" stays
        // plain.
        agreementBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange1)), second, third, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementBuilder.setSpan(new UnderlineSpan(), second, third, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        forgetText.setText(agreementBuilder);
        
        qqButton = this.findViewById(R.id.ll_login_qq);
        qqButton.setOnClickListener(this);
        weiboButton = this.findViewById(R.id.ll_login_weibo);
        weiboButton.setOnClickListener(this);
        weixinButton = this.findViewById(R.id.ll_login_weixin);
        weixinButton.setOnClickListener(this);
        
        passportInput = (EditText) this.findViewById(R.id.ed_passport);
        passportInput.addTextChangedListener(new PassportWatcher(LoginActivity.this));
        passwordInput = (EditText) this.findViewById(R.id.ed_password);
        passwordInput.addTextChangedListener(new PasswordWatcher(LoginActivity.this));
        
        EventBus.getDefault().register(this);
        
	}
	
	/**
	 * By EventBus naming convention, this runs on the main thread for each posted AccountInfo. It
	 * stores the account and starts the third-party login.
	 */
	public void onEventMainThread(AccountInfo info) {
		this.loginBean = info;		
		this.loginWithThird(loginBean);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Removing pending messages 0 and 1 keeps LoginHandler from acting after the activity is
		// destroyed.
		handler.removeMessages(0);
		handler.removeMessages(1);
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
		// Clears a dialog left showing while an external authorization screen had focus.
		this.hideLoading();
		// EventBus throws if the same subscriber registers twice, hence the check.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

}
