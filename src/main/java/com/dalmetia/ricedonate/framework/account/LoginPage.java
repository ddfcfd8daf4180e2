/*
 * Drives one screen that switches between phone registration, enterprise registration, password
 * login and phone binding for a third-party account, and uses the title text as its mode flag.
 * onCreate wires the buttons to onClick and opens in register mode, or in bind mode when the
 * launching intent sets bind_register_mark. onClick checks the visible inputs and sends numbered
 * requests through RequestManager, passing this page to callback objects. A register submit stores
 * a RegistrationInfo that the later verify, resend and exit steps read back. LoginCredentials
 * posted on the event bus are submitted as a login while the page is registered.
 */
package com.dalmetia.ricedonate.framework.account;

import de.greenrobot.event.EventBus;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.manager.RiceDataManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.torletor.demo.frame.social.qq.QqAuthHelper;
import com.torletor.demo.frame.social.sina.SinaAuthHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class LoginPage extends MBaseActivity implements View.OnClickListener {

	/**
	 * Gender choice set by the two gender buttons; registration turns it into sex 2 when true and
	 * 1 otherwise.
	 */
	private boolean isFemale = false;
	/**
	 * Read once from the intent in onCreate; when true, confirmExit lets the page close and
	 * verification adds reg_type third_party_bind.
	 */
	boolean bindMode;
	ImageView topMonsterImage;
	private TextView loginSwitchView;
	TextView codeCountView;
	TextView monsterTalkView;
	View passwordForgetLayout;
	View enterpriseLayout;
	TextView submitButton;
	private View enterpriseRegisterView;
	View thirdPartyLayout;
	TextView titleView;
	/**
	 * Null until a register submit passes every check; the verify button, resend and the
	 * confirmExit dialog then read it back.
	 */
	RegistrationInfo registerInfo;
	EditText registerPassportInput;
	EditText passportInput;
	private EditText enterpriseInput;
	EditText codeInput;
	EditText nameInput;
	private EditText passwordInput;
	private ImageView manImage;
	private ImageView womanImage;
	View genderRoot;
	View registerView;
	private QqAuthHelper qqHelper;
	private LoadingDialog waitDialog;
	private SinaAuthHelper sinaHelper;
	private IWXAPI wxApi;
	LoginCredentials loginCredentials;
	/**
	 * Built with this page; the confirmExit dialog clears message 8, and onDestroy clears messages
	 * 0 through 8 and then drops the handler.
	 */
	Handler handler = new FriendViewHolder(this,this);

	/**
	 * Static, so it reads the uid from UserAccount.current rather than from any page field;
	 * request 47 carries only that uid.
	 */
	static void sendUidRequest() {
		HashMap<String, String> parames = new HashMap<String, String>();
		parames.put("uid", UserAccount.current.getUid());
		RequestManager.getInstance().send(47, parames, new UidRequestCallback());
	}

	/**
	 * Shows the wait dialog before sending, and gives the callback both the page and the
	 * credentials; used for the form's password login and for credentials that arrive through the
	 * event bus.
	 */
	private void submitLogin(LoginCredentials credentials) {
		showWaitDialog();
		HashMap<String, String> parames = new HashMap<String, String>();
		parames.put("uid", UserAccount.current.getUid());
		parames.put("passport", credentials.passport);
		parames.put("password", credentials.password);
		parames.put("account_type", credentials.accountType);
		parames.put("access_token", credentials.accessToken);
		RequestManager.getInstance().send(62,
				parames, new LoginCallback(this, credentials));
	}

	/**
	 * True only when a registration is pending for exactly this phone; a null registerInfo or an
	 * empty passport gives false, and a different number also fails.
	 */
	private boolean isPendingPhone(String phone) {
		return registerInfo != null && !TextUtils.isEmpty(registerInfo.passport)
				&& registerInfo.passport.equals(phone);
	}

	/**
	 * Returns without sending for any phone other than the pending one, so a resend only goes to
	 * the number just registered; request 64 carries just the phone.
	 */
	final void requestVerifyCode(String phone) {
		if (!isPendingPhone(phone)) {
			return ;
		}
		HashMap<String, String> parames = new HashMap<String, String>();
		parames.put("phone", phone);
		RequestManager.getInstance().send(
				64, parames,
				new ResendCodeCallback(this));
	}

	// Returns true when the page may close; otherwise asks for confirmation
	// or switches back to the register form.
	private boolean confirmExit() {
		// The verification-code title means a code has already been sent, so leaving shows a
		// confirmation instead of closing.
		if (titleView.getText().equals("验证码")) {
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this);
			dialogBuilder.setTitle("确定退出");
			dialogBuilder.setMessage("您还未成功注册哦，验证短信已向您发送，快去填写验证码吧！");
			dialogBuilder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface di, int i) {
					        // Message 8 is cleared before the form goes back, so nothing queued
					        // under that id is delivered after the switch.
					        handler.removeMessages(8);
							passwordForgetLayout.setVisibility(View.GONE);
							registerPassportInput.setVisibility(View.VISIBLE);
							passportInput.setVisibility(View.GONE);

							registerView.setVisibility(View.GONE);
							thirdPartyLayout.setVisibility(View.INVISIBLE);

							submitButton.setText("注册");
							monsterTalkView.setText("初次见面");
							genderRoot.setVisibility(View.VISIBLE);
							nameInput.setVisibility(View.VISIBLE);
							// performClick goes through onClick, which resets gender to male and
							// swaps both gender images.
							findViewById(R.id.ll_gender_man).performClick();
							// An invite code stored with the pending registration restores the
							// enterprise form; an empty one restores the plain form with the
							// third-party row.
							if (!TextUtils
									.isEmpty(registerInfo.inviteCode)) {
								titleView.setText("企业用户注册");
								enterpriseLayout
										.setVisibility(View.VISIBLE);
							} else {
								titleView.setText("注册");
								enterpriseLayout.setVisibility(View.GONE);
								thirdPartyLayout.setVisibility(View.VISIBLE);
							}
							findViewById(R.id.ll_login_root).setVisibility(View.VISIBLE);
							findViewById(R.id.ll_code_root).setVisibility(View.GONE);
							// Bind mode overrides the prompt and title set just above.
							if (bindMode) {
								monsterTalkView.setText("补全帐号信息");
								titleView.setText("手机绑定");
							}
							updateSubmitButton();
						}
					});
			dialogBuilder.setNegativeButton("取消", null);
			dialogBuilder.create().show();
			// Returns false whichever button the user picks; the positive button only swaps the
			// form back.
			return false;
		}

		// Only bind mode and the plain register form may close.
		if (bindMode) {
			return true;
		}
		if (titleView.getText().equals("注册")) {
			return true;
		}

		// Any other title, such as login, is switched back to the register form and the page stays
		// open; this also shows the third-party row, which showRegisterMode leaves alone.
		passwordInput.setHint("请输入6位以上密码");

		passwordForgetLayout.setVisibility(View.GONE);
		registerPassportInput.setVisibility(View.VISIBLE);
		passportInput.setVisibility(View.GONE);

		registerView.setVisibility(View.GONE);
		enterpriseRegisterView.setVisibility(View.VISIBLE);
		thirdPartyLayout.setVisibility(View.VISIBLE);

		submitButton.setText("注册");
		monsterTalkView.setText("初次见面");
		topMonsterImage.setImageResource(R.drawable.ic_login_top_monster);

		genderRoot.setVisibility(View.VISIBLE);
		nameInput.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_gender_man).performClick();
		titleView.setText("注册");
		enterpriseLayout.setVisibility(View.GONE);
		loginSwitchView.setVisibility(View.VISIBLE);

		return false;
	}

	/**
	 * The Sina helper sees every result when it is available. For request 10 the page finishes
	 * unless the returned extras carry back set to true.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sinaHelper.isAvailable()) {
			sinaHelper.handleResult(requestCode, resultCode, data);
		}
		switch (requestCode) {
		case 10:
			Bundle result = data.getExtras();
			boolean back = result.getBoolean("back", false);
			if (!back) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back only closes the page when confirmExit allows it; otherwise the form change or
		// dialog it produced stays on screen.
		if (confirmExit()) {
			super.onBackPressed();
		}
	}

	/**
	 * Only tints the submit button gray or active and never blocks a click, so tv_login repeats
	 * the same checks with toasts. Any title other than login counts as register mode, bind
	 * included. Example: in register mode a 13-digit account stays gray. An 11-digit account, a
	 * 6-character password and a nickname turn it active, plus a 4-character code while the
	 * enterprise row shows.
	 */
	final void updateSubmitButton() {
		boolean registerMode;
		String account;
		if (!titleView.getText().equals("登录")) {
			registerMode = true;
			account = registerPassportInput.getText().toString();
		} else {
			registerMode = false;
			account = passportInput.getText().toString();
		}
		String password = passwordInput.getText().toString();
		String name = nameInput.getText().toString();
		String enterprise = enterpriseInput.getText().toString();
		boolean missed = false;
		if (TextUtils.isEmpty(account)) {
			missed = true;
		} else if (TextUtils.isEmpty(password)) {
			missed = true;
		} else if (registerMode && account.length() != 11) {
			missed = true;
		} else if (registerMode && password.length() < 6) {
			missed = true;
		} else if (registerMode) {
			missed = TextUtils.isEmpty(name);
			// The enterprise code counts only while its row is visible, and it must be exactly 4
			// characters.
			if (!missed && enterpriseLayout.getVisibility() == View.VISIBLE) {
				missed = TextUtils.isEmpty(enterprise)
						|| enterprise.length() != 4;
			}
		}
		if (missed) {
			submitButton.setBackgroundResource(R.drawable.round_button_gray);
		} else {
			submitButton
					.setBackgroundResource(R.drawable.alert_dialog_rightbutton);
		}
	}

	/**
	 * Single click handler for every wired view; it dispatches on the view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: {
			if (confirmExit()) {
				finish();
			}
			break;
		}
		// Switches to the login form: shows the login passport field and the forgotten-password
		// link, and hides the gender, nickname, enterprise and switch views.
		case R.id.tv_login2: {
			passwordInput.setHint("输入密码");
			passwordForgetLayout.setVisibility(View.VISIBLE);
			registerPassportInput.setVisibility(View.GONE);
			passportInput.setVisibility(View.VISIBLE);
			enterpriseRegisterView.setVisibility(View.GONE);
			thirdPartyLayout.setVisibility(View.VISIBLE);
			submitButton.setText("登录");
			monsterTalkView.setText("好久不见");
			topMonsterImage.setImageResource(R.drawable.ic_login_top_monster);
			titleView.setText("登录");

			genderRoot.setVisibility(View.GONE);
			nameInput.setVisibility(View.GONE);

			enterpriseLayout.setVisibility(View.GONE);
			loginSwitchView.setVisibility(View.GONE);
			updateSubmitButton();
			break;
		}
		// Both register buttons first show the plain register form; the enterprise button then
		// adds the code row and hides the third-party, enterprise and switch links.
		case R.id.tv_register:
		case R.id.tv_enterprise_register: {
			showRegisterMode();
			if (v.getId() == R.id.tv_enterprise_register) {
				titleView.setText("企业用户注册");
				enterpriseLayout.setVisibility(View.VISIBLE);
				thirdPartyLayout.setVisibility(View.INVISIBLE);
				enterpriseRegisterView.setVisibility(View.GONE);
				loginSwitchView.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.ll_qq: {
			qqHelper.login(new QqLoginListener(this));
			break;
		}
		case R.id.ll_weibo: {
			sinaHelper.login(new WeiboLoginListener(this));
			break;
		}
		case R.id.ll_gender_man: {
			isFemale = false;
			manImage.setImageResource(R.drawable.image_login_man_pressed);
			womanImage.setImageResource(R.drawable.image_login_woman);
			break;
		}
		case R.id.ll_gender_woman: {
			isFemale = true;
			manImage.setImageResource(R.drawable.image_login_man);
			womanImage.setImageResource(R.drawable.image_login_woman_pressed);
			break;
		}
		case R.id.tv_password_forget: {
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("url_name",
					"find_password_url");
			startActivity(intent);
			ToastHelper.showToast(this, "忘记密码", false);
			break;
		}
		case R.id.tv_login: {
			boolean registerMode;
			String account;
			// Only these three titles mean register mode here; any other title, the
			// verification-code title included, is treated as a login.
			if (titleView.getText().equals("注册")
					|| titleView.getText().equals("手机绑定")
					|| titleView.getText().equals("企业用户注册")) {
				registerMode = true;
				account = registerPassportInput.getText().toString();
			} else {
				registerMode = false;
				account = passportInput.getText().toString();
			}
			String password = passwordInput.getText().toString();
			String name = nameInput.getText().toString();
			String enterprise = enterpriseInput.getText().toString();
			// The checks run in order, so only the first failure shows a toast; a login skips the
			// phone-length, password-length and nickname checks.
			if (TextUtils.isEmpty(account)) {
				if (registerMode) {
					ToastHelper.showToast(this, "请输入帐号（手机号）", false);
				} else {
					ToastHelper.showToast(this, "请输入帐号", false);
				}
			} else if (TextUtils.isEmpty(password)) {
				ToastHelper.showToast(this, "请输入密码", false);
			} else if (registerMode && account.length() != 11) {
				ToastHelper.showToast(this, "请输入11位手机号", false);
			} else if (registerMode && password.length() < 6) {
				ToastHelper.showToast(this, "请输入6位以上密码", false);
			} else if (!registerMode) {
				// A password login uses account type 0 and an empty access token.
				loginCredentials = new LoginCredentials();
				loginCredentials.passport = account;
				loginCredentials.password = password;
				loginCredentials.accountType = "0";
				loginCredentials.accessToken = "";
				submitLogin(loginCredentials);
			} else if (TextUtils.isEmpty(name)) {
				ToastHelper.showToast(this, "请输入昵称", false);
			} else {
				// A hidden enterprise row clears the code, so a stale value typed earlier is never
				// sent.
				if (enterpriseLayout.getVisibility() == View.VISIBLE) {
					if (TextUtils.isEmpty(enterprise)
							|| enterprise.length() != 4) {
						ToastHelper.showToast(this, "请正确输入4位企业代码", false);
						return;
					}
				} else {
					enterprise = "";
				}
				// Stored before sending because request 63 carries neither password nor sex, and
				// the verify step needs both.
				registerInfo = new RegistrationInfo();
				registerInfo.passport = account;
				registerInfo.password = password;
				registerInfo.nickname = name;
				registerInfo.inviteCode = enterprise;
				if (isFemale) {
					registerInfo.sex = 2;
				} else {
					registerInfo.sex = 1;
				}
				showWaitDialog();
				RegistrationInfo info = registerInfo;
				HashMap<String, String> parames = new HashMap<String, String>();
				// reg_validate_type is 1 for a plain registration and 2 when an invite code goes
				// along.
				if (TextUtils.isEmpty(enterprise)) {
					parames.put("reg_validate_type", "1");
				} else {
					parames.put("reg_validate_type", "2");
					parames.put("invite_code", enterprise);
				}
				parames.put("nickname", info.nickname);
				parames.put("phone", account);
				parames.put("uid", UserAccount.current.getUid());
				RequestManager.getInstance().send(
						63, parames,
						new RegisterRequestCallback(this, account));
			}
			break;
		}
		case R.id.tv_verify: {
			String code = codeInput.getText().toString();
			if (TextUtils.isEmpty(code)) {
				ToastHelper.showToast(this, "请输入您收到的验证码", false);
			} else if (code.length() < 6) {
				ToastHelper.showToast(this, "请输入正确的6位验证码", false);
			} else {
				showWaitDialog();
				// Reads the registration stored by the register submit and sends it, with the
				// typed code and the current uid, as request 61.
				RegistrationInfo info = registerInfo;
				HashMap<String, String> parames = new HashMap<String, String>();
				parames.put("passport", info.passport);
				parames.put("password", info.password);
				parames.put("nickname", info.nickname);
				parames.put("sex", String.valueOf(info.sex));
				if (!TextUtils.isEmpty(info.inviteCode)) {
					parames.put("invite_code", info.inviteCode);
				}
				parames.put("verification_code", code);
				parames.put("uid", UserAccount.current.getUid());
				if (bindMode) {
					parames.put("reg_type", "third_party_bind");
				}
				RequestManager.getInstance().send(
						61, parames,
						new VerifyRegisterCallback(this));
			}
			break;
		}
		case R.id.tv_code_count: {
			// A resend is allowed only while the count view shows its resend prompt; the text
			// changes to sending first, so repeat taps do nothing.
			if (codeCountView.getText().toString().equals("点击重新发送短信")) {
				showWaitDialog();
				codeCountView.setText("发送中...");
				requestVerifyCode(registerInfo.passport);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Creates the dialog lazily; dismissWaitDialog nulls it, so the next show after a dismiss
	 * builds a fresh one.
	 */
	private void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = LoadingDialog.create(this);
		}
		waitDialog.show();
	}

	/**
	 * Only a dialog that is showing is dismissed and dropped; one that was created but is hidden
	 * is kept for reuse.
	 */
	final void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	/**
	 * Sets up the plain register form; the male button click resets gender through onClick, and
	 * updateSubmitButton then refreshes the tint for the new mode.
	 */
	private void showRegisterMode() {
		passwordInput.setHint("请输入6位以上密码");

		passwordForgetLayout.setVisibility(View.GONE);
		registerPassportInput.setVisibility(View.VISIBLE);
		passportInput.setVisibility(View.GONE);

		registerView.setVisibility(View.GONE);
		enterpriseRegisterView.setVisibility(View.VISIBLE);

		submitButton.setText("注册");
		monsterTalkView.setText("初次见面");
		topMonsterImage.setImageResource(R.drawable.ic_login_top_monster);

		genderRoot.setVisibility(View.VISIBLE);
		nameInput.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_gender_man).performClick();
		titleView.setText("注册");

		loginSwitchView.setVisibility(View.VISIBLE);
		updateSubmitButton();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);

		// bind_register_mark defaults to false, which gives the normal register entry.
		bindMode = getIntent().getBooleanExtra("bind_register_mark", false);

		titleView = (TextView) findViewById(R.id.title);
		// The title is set to login here and changed to register by showRegisterMode below; every
		// other method reads the title as the mode.
		titleView.setText("登录");
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ll_qq).setOnClickListener(this);
		findViewById(R.id.ll_weibo).setOnClickListener(this);
		findViewById(R.id.tv_login).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
		findViewById(R.id.tv_verify).setOnClickListener(this);
		topMonsterImage = (ImageView) findViewById(R.id.iv_top_monster);

		submitButton = (TextView) findViewById(R.id.tv_login);

		registerPassportInput = (EditText) findViewById(R.id.edit_register_passport);
		// Each input gets the same watcher type with a numeric tag; the nickname and enterprise
		// inputs share a tag.
		registerPassportInput.addTextChangedListener(new InputTextWatcher(this, 11));
		registerPassportInput.setOnFocusChangeListener(new RegisterPassportFocusListener(this));

		passportInput = (EditText) findViewById(R.id.edit_passport);
		passportInput.addTextChangedListener(new InputTextWatcher(this, 12));
		passportInput.setOnFocusChangeListener(new PassportFocusListener(this));

		passwordInput = (EditText) findViewById(R.id.edit_password);
		passwordInput.addTextChangedListener(new InputTextWatcher(this, 14));
		passwordInput.setOnFocusChangeListener(new PasswordFocusListener(this));

		nameInput = (EditText) findViewById(R.id.edit_name);
		nameInput.addTextChangedListener(new InputTextWatcher(this, 13));

		enterpriseInput = (EditText) findViewById(R.id.edit_enterprise);
		enterpriseInput.addTextChangedListener(new InputTextWatcher(this, 13));
		
		codeInput = (EditText) findViewById(R.id.edit_code);
		codeInput.addTextChangedListener(new CodeTextWatcher(this));

		codeCountView = (TextView) findViewById(R.id.tv_code_count);
		codeCountView.setOnClickListener(this);
		monsterTalkView = (TextView) findViewById(R.id.tv_top_monster_talk);
		findViewById(R.id.tv_password_forget).setOnClickListener(this);
		passwordForgetLayout = findViewById(R.id.rl_password_forget);
		enterpriseLayout = findViewById(R.id.ll_enterprise_input);
		registerView = findViewById(R.id.tv_register);
		enterpriseRegisterView = findViewById(R.id.tv_enterprise_register);
		enterpriseRegisterView.setOnClickListener(this);
		thirdPartyLayout = findViewById(R.id.ll_thirdparty);
		
		genderRoot = findViewById(R.id.ll_gender_root);
		// The gender row starts hidden and is shown by showRegisterMode.
		genderRoot.setVisibility(View.GONE);
		genderRoot.findViewById(R.id.ll_gender_man).setOnClickListener(this);
		genderRoot.findViewById(R.id.ll_gender_woman).setOnClickListener(this);
		manImage = (ImageView) findViewById(R.id.iv_image_man);
		findViewById(R.id.iv_icon_man);
		womanImage = (ImageView) findViewById(R.id.iv_image_woman);
		findViewById(R.id.iv_icon_woman);

		loginSwitchView = (TextView) findViewById(R.id.tv_login2);
		loginSwitchView.setOnClickListener(this);
		// Runs only after every view is found, because it touches most of them.
		showRegisterMode();
		findViewById(R.id.ll_login_root).requestFocus();

		loginCredentials = null;
		qqHelper = new QqAuthHelper(this);
		sinaHelper = new SinaAuthHelper(this);
		// Created and then registered with the same app id string.
		wxApi = WXAPIFactory
				.createWXAPI(
						this,
						"YOUR_WECHAT_APP_ID",
						false);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		// Bind mode overrides the register form. It prefills nickname and gender from the current
		// account, hides the switch, enterprise and third-party links, and labels the button for
		// binding.
		if (bindMode) {
			passwordInput.setHint("请输入6位以上密码");

			passwordForgetLayout.setVisibility(View.GONE);
			registerPassportInput.setVisibility(View.VISIBLE);
			passportInput.setVisibility(View.GONE);

			registerView.setVisibility(View.GONE);
			enterpriseRegisterView.setVisibility(View.GONE);
			thirdPartyLayout.setVisibility(View.INVISIBLE);

			submitButton.setText("绑定");
			monsterTalkView.setText("补全帐号信息");

			genderRoot.setVisibility(View.VISIBLE);
			nameInput.setVisibility(View.VISIBLE);
			nameInput.setText(UserAccount.current.getNickname());
			loginSwitchView.setVisibility(View.GONE);

			// Gender 2 selects the female button and any other value male, matching the sex codes
			// sent at registration.
			if (UserAccount.current.getGender() == 2) {
				findViewById(R.id.ll_gender_woman).performClick();
			} else {
				findViewById(R.id.ll_gender_man).performClick();
			}
			titleView.setText("手机绑定");
		}

		// The page is registered with the event bus here and, when not already, again in onResume, and unregistered
		// in onPause and onDestroy, so events such as onEventMainThread are delivered only while
		// the page is in the foreground.
		EventBus.getDefault().register(this);
	}

	/**
	 * Clears handler messages 0 through 8 before dropping the handler, then releases both social
	 * helpers and removes this page as a RiceDataManager listener.
	 */
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(7);
        handler.removeMessages(8);
        handler = null;
		dismissWaitDialog();

		if (sinaHelper != null) {
			sinaHelper.release();
			sinaHelper = null;
		}
		if (qqHelper != null) {
			qqHelper.release();
			qqHelper = null;
		}

		RiceDataManager.getInstance().removeListener(this);
	}

	/**
	 * EventBus delivers posted LoginCredentials here on the main thread, so the wait dialog can be
	 * shown directly; delivery happens only while the page is registered.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(LoginCredentials loginCredentials) {
		submitLogin(loginCredentials);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The check avoids a second registration, because onCreate has already registered before
		// the first onResume.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
}
