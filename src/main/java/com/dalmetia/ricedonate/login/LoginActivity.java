/*
 * Runs the sign-in screen, which accepts a passport and password or a QQ, WeChat or Weibo login.
 * Password login sends request 602. Third-party results arrive as a LoginBean over EventBus and
 * send request 1708. Both network callbacks report through `handler` using message codes 75 to 78,
 * and its main-thread code saves the account and opens ProgramMainActivity, opens
 * PerfectFileActivity, or shows an error. EventBus delivery only works between onResume and
 * onPause, and onDestroy nulls `handler` so late callbacks post nothing.
 */
package com.dalmetia.ricedonate.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.account.login.PerfectFileActivity;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.main.page.MainActivity;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.share.helper.QqLoginListener;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends MBaseActivity implements View.OnClickListener {

	/**
	 * Last login bean sent, built by onClick for password login or received in onEventMainThread
	 * for third-party login; it is passed as "reg_bean" to PerfectFileActivity. onCreate resets it
	 * to null.
	 */
	private LoginBean regInfo;
	/**
	 * Set by onClick before each third-party login and read by onActivityResult to pick which SDK
	 * gets the result; while it is still -1 every result is ignored.
	 */
	private int loginType = -1; // 0 QQ 1 weixin 2 weibo

	private View weixinLoginView, qqLoginView, weiboLoginView;
	private TextView loginButton, forgetPasswordText;
	private EditText passportEdit, passwordEdit;

	private IWXAPI wxApi;

	private Tencent tencent;
	private QqLoginListener shareHelper;
	private String appId = "YOUR_QQ_APP_ID";

	private AuthInfo authInfo;
	private SsoHandler ssoHandler;

	/**
	 * Built during field initialization, so messages run on the thread that creates the activity,
	 * and network callbacks post here instead of touching views. onDestroy sets it to null, which
	 * is why every sender checks for null first.
	 */
	private Handler handler = new LoginHandler(this);

	/**
	 * Holds the activity weakly and drops messages once it is collected; each code is posted by
	 * the request callbacks below.
	 */
	private class LoginHandler extends Handler {
		private WeakReference<LoginActivity> activityRef;

		LoginHandler(LoginActivity activity) {
			activityRef = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// Sent when request 1708 answers error 4027: opens the profile page with regInfo and
			// "is_third" set to true.
			case 75:
				LoadingDialog.dismissLoading();
				Intent intent_user = new Intent(LoginActivity.this,
						PerfectFileActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("reg_bean", regInfo);
				intent_user.putExtras(bundle);
				intent_user.putExtra("is_third", true);
				startActivity(intent_user);
				break;

			// Third-party login failure. arg1 carries the server error code; messages posted
			// without arguments have arg1 0, so a network failure reaches ErrorHandler.handle with
			// 0.
			case 76:
				LoadingDialog.dismissLoading();
				if (msg.arg1 == 4032) {
					ToastUtil.showMessage("本机已注册过多账号，注册失败");
				} else {
					ErrorHandler.handle(activity, msg.arg1);
				}
				break;

			// Success from either login path. Program state and navigator flags are reset before
			// the account is saved, so the main screen starts at index -1. A null or
			// non-UserAccount obj only shows a toast.
			case 77:
				ProgramState.clearAll();
				ProgramState.currentIndex = -1;
				MainNavigator.resetReuseFlags();
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof UserAccount) {
					UserAccount account = (UserAccount) msg.obj;
					AccountManager.getInstance().saveAccount(account);
					Intent intent = new Intent(activity,
							ProgramMainActivity.class);
					PrefsUtil.putBoolean2("guide", "is_show_user_info_first_reg_guide", false);
					MainActivity.firstRegGuide = true;
					intent.putExtra("is_myself", true);
					activity.startActivity(intent);
					// Finishing after the start removes the login screen from the back stack.
					LoginActivity.this.finish();
					ProgramState.resetMessages();
				} else {
					ToastUtil.showMessage("登录失败！请再次尝试！");
				}
				break;

			// Password login failure, handled exactly like 76.
			case 78:
				LoadingDialog.dismissLoading();
				if (msg.arg1 == 4032) {
					ToastUtil.showMessage("本机已注册过多账号，注册失败");
				} else {
					ErrorHandler.handle(activity, msg.arg1);
				}
				break;

			default:
				break;
			}
		}

	};

	/**
	 * @param loginBean
	 * @Description: 账号密码登录
	 */
	private void loginWithPassport(LoginBean loginBean) {
		// The dialog stays open until a handler message dismisses it or the 4024 branch does.
		LoadingDialog.showLoading(LoginActivity.this);

		HashMap<String, String> params = new HashMap<String, String>();
		// The current uid from AccountManager is sent along with the bean; for password login
		// onClick fixes account_type to "0" and access_token to "".
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("passport", loginBean.passport);
		params.put("password", loginBean.password);
		params.put("account_type", loginBean.accountType);
		params.put("access_token", loginBean.accessToken);
		ApiClient.getInstance().sendRequest(602, params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							// Error 0 posts 77 with the parsed account. 4024 opens the profile
							// page right from the callback, without "is_third". Any other code
							// posts 78 with that code in arg1.
							int error = response.getInt("error");
							if (error == 0) {
								UserAccount LoginData = UserAccount
										.fromJson(response.getJSONObject("data"));

								if (handler != null) {
									Message msg = handler.obtainMessage(
											77,
											LoginData);
									msg.sendToTarget();
								}
								Log.i("zhangsan", "Track Share Success");
							} else if (error == 4024) {
								Intent intent_user = new Intent(
										LoginActivity.this,
										PerfectFileActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("reg_bean", regInfo);
								intent_user.putExtras(bundle);
								startActivity(intent_user);
								LoadingDialog.dismissLoading();
							} else {
								if (handler != null) {
									Message msg = handler.obtainMessage(
											78, error,
											0);
									msg.sendToTarget();
								}
								Log.i("zhangsan", "Track 11111 Fail");
							}
						} catch (Exception e) {
							if (handler != null) {
								Message msg = handler
										.obtainMessage(78);
								msg.sendToTarget();
							}
							Log.i("zhangsan", "Track 22222 Fail");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						if (handler != null) {
							Message msg = handler
									.obtainMessage(78);
							msg.sendToTarget();
						}
						Log.i("zhangsan", "Track 33333 Fail");
					}
				});
	}

	/**
	 * 微信
	 */
	private void initWxApi() {
		// The same app id is given to both the factory and registerApp.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		wxApi.registerApp("YOUR_WX_APP_ID");
	}

	/**
	 * @param loginBean
	 * @Description: 第三方账号登录
	 */
	private void loginByThirdParty(LoginBean loginBean) {
		LoadingDialog.showLoading(LoginActivity.this);

		HashMap<String, String> params = new HashMap<String, String>();
		// In third-party beans the passport field carries the openid. proto_ver is always "2".
		params.put("openid", loginBean.passport);
		params.put("account_type", loginBean.accountType);
		params.put("access_token", loginBean.accessToken);
		params.put("unionid", loginBean.unionId);
		params.put("proto_ver", "2");
		ApiClient.getInstance().sendRequest(1708, params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int error = response.getInt("error");
							if (error == 0) {

								UserAccount LoginData = UserAccount
										.fromJson(response.getJSONObject("data"));

								if (handler != null) {
									Message msg = handler.obtainMessage(
											77,
											LoginData);
									msg.sendToTarget();
								}
								Log.i("zhangsan", "Track Share Success");
							} else if (error == 4027) {
								if (handler != null) {
									Message msg = handler
											.obtainMessage(75);
									msg.sendToTarget();
								}
							} else {
								if (handler != null) {
									Message msg = handler.obtainMessage(
											76,
											error, 0);
									msg.sendToTarget();
								}
								Log.i("zhangsan", "Track 11111 Fail");
							}
						} catch (Exception e) {
							if (handler != null) {
								Message msg = handler
										.obtainMessage(76);
								msg.sendToTarget();
							}
							Log.i("zhangsan", "Track 22222 Fail");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						if (handler != null) {
							Message msg = handler
									.obtainMessage(76);
							msg.sendToTarget();
						}
						Log.i("zhangsan", "Track 33333 Fail");
					}
				});
	}

	/**
	 * @Description: 初始化腾讯
	 */
	private void initTencent() {
		// shareHelper is the listener for both tencent.login and Tencent.onActivityResultData.
		tencent = Tencent.createInstance(appId, DonateApplication.getInstance());
		shareHelper = new QqLoginListener(this, tencent);
	}

	/**
	 * @Description: 初始化微博
	 */
	private void initWeibo() {
		authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
				"http://www.charity.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// The SDK is installed with authInfo before the SsoHandler is built from this activity.
		WbSdk.install(this, authInfo);
		ssoHandler = new SsoHandler(this);
	}

	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("登录");

		findViewById(R.id.tv_to_register).setOnClickListener(this);

		loginButton = (TextView) findViewById(R.id.tv_login);
		loginButton.setOnClickListener(this);

		forgetPasswordText = (TextView) findViewById(R.id.tv_forget);
		forgetPasswordText.setOnClickListener(this);

		setForgetPasswordText();

		qqLoginView = findViewById(R.id.ll_login_qq);
		qqLoginView.setOnClickListener(this);

		weiboLoginView = findViewById(R.id.ll_login_weibo);
		weiboLoginView.setOnClickListener(this);

		weixinLoginView = findViewById(R.id.ll_login_weixin);
		weixinLoginView.setOnClickListener(this);

		passportEdit = (EditText) findViewById(R.id.ed_passport);
		// Both fields refresh the login button look after every edit.
		passportEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateLoginButton();
			}
		});

		passwordEdit = (EditText) findViewById(R.id.ed_password);
		passwordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateLoginButton();
			}
		});

	}

	/**
	 * @Description: 更新登录按钮状态
	 */
	private void updateLoginButton() {
		// Only password length decides the background: 6 to 16 characters inclusive gets
		// round_button_orange1, anything else round_button_orange150. The passport is not checked,
		// and the button stays clickable; onClick does the real validation.
		if (passwordEdit.getEditableText().toString().length() >= 6
				&& passwordEdit.getEditableText().toString().length() <= 16) {
			loginButton.setBackgroundResource(R.drawable.round_button_orange1);
		} else {
			loginButton
					.setBackgroundResource(R.drawable.round_button_orange150);
		}
	}

	private void setForgetPasswordText() {
		SpannableStringBuilder tipSpbd = new SpannableStringBuilder();
		tipSpbd.append("忘记密码？别急，");
		// start and end bracket only the middle text. The first part is 8 characters, so start is
		// 8 and end is 12, and colour and underline cover exactly those four characters.
		int start = tipSpbd.length();
		tipSpbd.append("点击这里");
		int end = tipSpbd.length();
		tipSpbd.append("重新设置");
		tipSpbd.setSpan(
				new ForegroundColorSpan(getResources()
						.getColor(R.color.orange1)), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		tipSpbd.setSpan(new UnderlineSpan(), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		forgetPasswordText.setText(tipSpbd);
	}

	/**
	 * @Description: 调用QQ登录
	 */
	private void loginQq() {
		shareHelper.loginType = 1;
		// The QQ result intent comes back through onActivityResult, which forwards it to
		// shareHelper because onClick set loginType to 0.
		tencent.login(LoginActivity.this, "all", shareHelper);
	}

	/**
	 * @Description: 调用微博登录
	 */
	private void loginWeibo() {
		ssoHandler.authorize(new WeiboAuthListener(activity));
	}

	/**
	 * @Description: 调用微信
	 */
	private void loginWeixin() {
		// When WeChat is missing, the dialog onClick opened is dismissed here. Otherwise the auth
		// request goes out and this class does not take the reply; onResume dismisses the dialog
		// on return.
		if (!wxApi.isWXAppInstalled()) {
			LoadingDialog.dismissLoading();
			ToastUtil.showMessage("请先安装微信");
		} else {
			// send oauth request
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";
			wxApi.sendReq(req);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only QQ (0) and Weibo (2) are routed here; WeChat (1) results are not handled in this
		// method.
		switch (loginType) {
		case 0:
			Tencent.onActivityResultData(requestCode, resultCode, data, shareHelper);
			break;
		case 2:
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_forget:
			startActivity(new Intent(this, ResetPasswordActivity.class));
			break;
		case R.id.tv_to_register:
			startActivity(new Intent(this, RegisterActivity.class));
			finish();
			break;
		case R.id.tv_login:
			String passport = passportEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			// Checks run in order: empty passport, then under 6, then over 16. For example,
			// password "12345" (5 characters) stops at the second check.
			if (passport.length() == 0) {
				ToastUtil.showMessage("请输入手机号和密码");
				return;
			}
			if (password.length() < 6) {
				ToastUtil.showMessage("密码长度在6位以上");
				return;
			}
			if (password.length() > 16) {
				ToastUtil.showMessage("密码长度在16位以下");
				return;
			}
			// A new bean for every attempt, so regInfo always matches the request in flight.
			regInfo = new LoginBean();
			regInfo.passport = passport;
			regInfo.password = password;
			regInfo.accountType = "0";
			regInfo.accessToken = "";
			loginWithPassport(regInfo);
			break;
		case R.id.ll_login_qq:
			loginType = 0;
			// Each third-party button opens the loading dialog; it closes via handler messages,
			// the WeChat-missing branch, or onResume.
			LoadingDialog.showLoading(this);
			loginQq();
			break;
		case R.id.ll_login_weixin:
			loginType = 1;
			LoadingDialog.showLoading(this);
			loginWeixin();
			break;
		case R.id.ll_login_weibo:
			loginType = 2;
			LoadingDialog.showLoading(this);
			loginWeibo();
			break;
		default:
			break;
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// Cleared so no earlier bean can reach the profile page before a login runs.
		regInfo = null;
		initViews();
		initWxApi();
		initTencent();
		initWeibo();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registration is also dropped in onPause; this covers destruction that follows resume
		// directly.
		EventBus.getDefault().unregister(this);
		// Removing queued messages and nulling the handler keeps late results from opening screens
		// after destroy.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		StepCounter2.getInstance().start(this);
	}

	/**
	 * Third-party SDK results reach this screen as LoginBean events on the main thread. The bean
	 * is kept in regInfo so the 75 path can pass it to the profile page.
	 */
	public void onEventMainThread(LoginBean data) {
		regInfo = data;
		loginByThirdParty(data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dismissing on resume closes a dialog left open while an SDK screen was in front.
		// Registering here, paired with onPause, limits event delivery to the foreground period.
		LoadingDialog.dismissLoading();
		EventBus.getDefault().register(this);
	}
}
