/*
 * Runs a phone sign-up or phone-binding screen that also offers QQ, Weibo and WeChat sign-in. In
 * the phone path, onClick checks the input and fills loginBean, then requestSmsCode sends request
 * 603. Network callbacks never touch views; they post numbered messages to ActivityHandler, which
 * on success opens IdentifyingActivity with the bean. In the third-party path, a LoginBean posted
 * on EventBus while the screen is resumed reaches onEventMainThread and is sent by
 * submitThirdLogin as request 1708; the handler then saves the account and opens
 * ProgramMainActivity, or opens PerfectFileActivity. onActivityResult passes SDK results on
 * according to loginType and stores the company code returned with result 11.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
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
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;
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

public class RegisterActivity extends MBaseActivity implements View.OnClickListener {
    /**
     * Codes 7, 81 and 82 come from the SMS request and codes 77, 79 and 80 from the account
     * request; every branch that handles them closes the loading dialog that the request opened.
     */
    private Handler handler = new ActivityHandler(this);
    private View qqLoginView;
    private View weiboLoginView;
    private View weixinLoginView;
    private TextView registerButton;
    private EditText passportInput;
    private EditText passwordInput;
    private TextView agreementView;
    private View bottomLayout;

    private IWXAPI wxApi;
    private Tencent tencent;
    private QqLoginListener qqLoginListener;
    private AuthInfo sinaAuthInfo;
    private SsoHandler ssoHandler;

    /**
     * Holds the request state shared by several methods: onClick fills it for phone sign-up,
     * onEventMainThread replaces it for third-party login, onActivityResult sets its code, and the
     * handler serializes it to the next screen.
     */
    private LoginBean loginBean = new LoginBean();

    /**
     * Records the flow started last, 0 for QQ, 1 for WeChat, 2 for Weibo, or -1 for none;
     * onActivityResult uses it to pick which SDK receives the result.
     */
    private int loginType = -1;
    private String qqAppId = "YOUR_QQ_APP_ID";
    /**
     * Read in onCreate before initViews, because initViews retitles the screen and hides the
     * sign-up-only views when it is true; it is also passed on to IdentifyingActivity.
     */
    private boolean isBindRegister = false;

    /**
     * Sends the current uid with the bean's credentials, account type and token, plus proto_ver 2.
     * Its only caller passes isThird as true, so bean.passport goes as openid together with the
     * unionid. Error 0 posts 77 carrying the parsed UserAccount, error 4027 posts 79, and any
     * other error posts 80 with the code in arg1. A transport failure or a parse exception posts
     * 80 with arg1 left at 0.
     */
    private void submitThirdLogin(final LoginBean bean, boolean isThird) {
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        if (isThird) {
            params.put("openid", bean.passport);
            params.put("unionid", bean.unionId);
        } else {
            params.put("passport", bean.passport);
        }
        params.put("password", bean.password);
        params.put("account_type", bean.accountType);
        params.put("access_token", bean.accessToken);
        params.put("proto_ver", "2");

        ApiClient.getInstance().sendRequest(1708, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (handler != null)
                    handler.obtainMessage(80).sendToTarget();

                Log.i("devuser", "Track 33333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                super.onSuccess(statusCode, headers, data);

                try {
                    // A response without "error", or whose "data" cannot be parsed, throws and
                    // falls into the catch block below.
                    int error = data.getInt("error");
                    if (error == 0) {
                        UserAccount userAccount = UserAccount.fromJson(data.getJSONObject("data"));
                        if (handler != null) {
                            Message message = handler.obtainMessage(77);
                            message.obj = userAccount;
                            message.sendToTarget();
                        }
                        Log.i("devuser", "Track Share Success");
                    }
                    else if (error == 4027) {
                        if (handler != null)
                            handler.obtainMessage(79).sendToTarget();
                    }
                    else {
                        if (handler != null) {
                            Message message = handler.obtainMessage(80);
                            message.arg1 = error;
                            message.sendToTarget();
                        }
                        Log.i("devuser", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null)
                        handler.obtainMessage(80).sendToTarget();
                    Log.i("devuser", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * Error 0 posts 81 with the phone number as obj, any other server error posts 82 with the code
     * in arg1, a thrown exception posts 82 with arg1 0, and a transport failure posts 7.
     */
    private void requestSmsCode(final String phone) {
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(603, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (handler != null)
                    handler.obtainMessage(7).sendToTarget();

                Log.i("devuser", "Track 33333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                super.onSuccess(statusCode, headers, data);

                try {
                    int error = data.getInt("error");
                    if (error == 0) {
                        if (handler != null) {
                            Message message = handler.obtainMessage(81);
                            message.obj = phone;
                            message.sendToTarget();
                        }
                        Log.i("devuser", "Track Share Success " + "data:" + data);
                    } else {
                        if (handler != null) {
                            Message message = handler.obtainMessage(82);
                            message.arg1 = error;
                            message.sendToTarget();
                        }
                        Log.i("devuser", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null)
                        handler.obtainMessage(82).sendToTarget();
                    Log.i("devuser", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * Must run after setContentView, because every view is found by id here. The register and
     * password fields both call updateRegisterButton after each edit.
     */
    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        if (isBindRegister) {
            ((TextView) findViewById(R.id.title)).setText("绑定手机号");
        } else {
            ((TextView) findViewById(R.id.title)).setText("注册");
        }

        findViewById(R.id.tv_to_login).setOnClickListener(this);
        registerButton = (TextView) findViewById(R.id.tv_register);
        registerButton.setOnClickListener(this);
        agreementView = (TextView) findViewById(R.id.tv_user_agreement);
        agreementView.setOnClickListener(this);

        initAgreementText();

        qqLoginView = findViewById(R.id.ll_login_qq);
        qqLoginView.setOnClickListener(this);

        weiboLoginView = findViewById(R.id.ll_login_weibo);
        weiboLoginView.setOnClickListener(this);

        weixinLoginView = findViewById(R.id.ll_login_weixin);
        weixinLoginView.setOnClickListener(this);

        findViewById(R.id.ll_login_qiye).setOnClickListener(this);

        passportInput = (EditText) findViewById(R.id.ed_passport);
        passportInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButton();
            }
        });

        passwordInput=(EditText)findViewById(R.id.ed_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButton();
            }
        });

        bottomLayout = findViewById(R.id.rl_bottom);

        // INVISIBLE hides these views but keeps their layout space; in bind mode the button text
        // also changes to "bind".
        if (isBindRegister) {
            bottomLayout.setVisibility(View.INVISIBLE);
            agreementView.setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_to_login).setVisibility(View.INVISIBLE);
            registerButton.setText("绑定");
        }
    }

    private void initWeChat() {
        // Creates the WeChat API object and registers the app id that loginWeixin later sends
        // requests through.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    private void initQQ() {
        // The listener shares this Tencent instance, so onActivityResult can hand QQ results to
        // it.
        tencent = Tencent.createInstance(qqAppId, DonateApplication.getInstance());
        qqLoginListener = new QqLoginListener(this, tencent);
    }

    private void initWeibo() {
        sinaAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.app.example",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // The SDK is installed with the auth info before the SsoHandler that loginWeibo uses is
        // created.
        WbSdk.install(this, sinaAuthInfo);
        ssoHandler = new SsoHandler(this);
    }

    /**
     * Only the background changes here and the button stays clickable. It is dimmed unless the
     * phone text is exactly 11 characters and the password has at least 6; onClick repeats these
     * checks and adds a limit of 16. For example, an 11-character phone with a 5-character
     * password gives the dimmed look.
     */
    private void updateRegisterButton() {
        if (passportInput.getEditableText().toString().length() != 11||passwordInput.getEditableText().toString().length()<6) {
            registerButton.setBackgroundResource(R.drawable.round_button_orange150);
        } else {
            registerButton.setBackgroundResource(R.drawable.round_button_orange1);
        }
    }

    private void initAgreementText() {
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append("点击按钮，表示您同意我们的");

        // start and end are measured around the appended words, so the colour and underline spans
        // cover exactly the agreement link text.
        int start = style.length();
        style.append("用户协议");
        int end = style.length();
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange1)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementView.setText(style);
    }

    private void loginQQ() {
        // loginType 2 marks a QQ login begun from this screen for QqLoginListener.
        qqLoginListener.loginType = 2;
        tencent.login(this, "all", qqLoginListener);
    }

    private void loginWeibo() {
        // The authorization result comes back through ssoHandler.authorizeCallBack in
        // onActivityResult, which happens only while loginType is 2.
        ssoHandler.authorize(new WeiboAuthListener(activity));
    }

    private void loginWeixin() {
        // If the app is missing, this closes the loading dialog opened by onClick and shows a
        // toast. Otherwise it sends an auth request with the userinfo scope, whose reply is not
        // handled in this class.
        if (wxApi.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        } else {
            LoadingDialog.dismissLoading();
            ToastUtil.showMessage("请先安装微信");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ results (0) go to Tencent with the listener and Weibo results (2) go to ssoHandler;
        // WeChat (1) and no choice (-1) forward nothing.
        switch (loginType) {
            case 0:
                Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
                break;
            case 2:
                if (ssoHandler != null) {
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }

        // This is checked separately from loginType. Result 11 is the reply from
        // CompanyCodeActivity, and data is read without a null check, so that screen must return
        // an Intent. The code is stored on loginBean, and the company entry, its separator and the
        // login link are hidden while the row's weight sum is set to 4.
        switch (resultCode) {
            case 11:
                /**设置公司码*/
                loginBean.code = data.getStringExtra("code");
                ((LinearLayout) findViewById(R.id.ll_bottom)).setWeightSum(4);
                findViewById(R.id.ll_login_qiye).setVisibility(View.GONE);
                findViewById(R.id.tv_qy_break).setVisibility(View.GONE);
                findViewById(R.id.tv_to_login).setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ll_login_qq: {
                // loginType is set before launching, so onActivityResult knows the flow. The
                // loading dialog shown next is closed by onResume when the screen returns.
                loginType = 0;
                LoadingDialog.showLoading(this);
                loginQQ();
                break;
            }
            case R.id.ll_login_weixin: {
                loginType = 1;
                LoadingDialog.showLoading(this);
                loginWeixin();
                break;
            }
            case R.id.ll_login_weibo: {
                loginType = 2;
                LoadingDialog.showLoading(this);
                loginWeibo();
                break;
            }
            case R.id.tv_register: {
                String phone = passportInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Only the case where both fields are empty gets the combined prompt. If just the
                // phone is empty, it falls through and gets the 11-digit message. The checks run
                // in order: the phone must be exactly 11 characters (length only, not whether they
                // are digits), then the password must be 6 to 16 characters inclusive. For
                // example, an 11-character phone with a 17-character password shows the "under 16"
                // message.
                if (phone.length() == 0 && password.length() == 0) {
                    ToastUtil.showMessage("请输入手机号和密码");
                } else {
                    if (phone.length() != 11) {
                        ToastUtil.showMessage("手机号应该是11位数字");
                    } else {
                        if (password.length() < 6) {
                            ToastUtil.showMessage("密码长度在6位以上");
                        } else if (password.length() > 16) {
                            ToastUtil.showMessage("密码长度在16位以下");
                        } else {
                            // The number serves as both passport and phone, with account type "0".
                            // The bean stays in the field so that the handler's 81 branch can
                            // forward it once the SMS is sent.
                            loginBean.passport = phone;
                            loginBean.phone = phone;
                            loginBean.password = password;
                            loginBean.accountType = "0";
                            requestSmsCode(phone);
                        }
                    }
                }
                break;
            }
            case R.id.tv_user_agreement: {
                Intent intent = new Intent(this, FaqWebViewActivity.class);
                intent.putExtra("url_name", "user_protocol");
                startActivity(intent);
                break;
            }
            case R.id.tv_to_login: {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            }
            case R.id.ll_login_qiye: {
                Intent intent = new Intent(this, CompanyCodeActivity.class);
                // Request code 11 starts the company-code screen; its reply is matched by
                // resultCode 11 in onActivityResult.
                startActivityForResult(intent, 11);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        StatService.onEvent(this, "activity_register", "RegisterActivity");
        // Defaults to false, which means normal sign-up.
        isBindRegister = getIntent().getBooleanExtra("bind_register_mark",
                false);
        initViews();
        initWeChat();
        initQQ();
        initWeibo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bus is also unregistered in onPause. Pending 77, 79 and 80 messages are dropped so
        // they cannot navigate after destruction, and then StepCounter2 is started.
        EventBus.getDefault().unregister(this);
        handler.removeMessages(77);
        handler.removeMessages(79);
        handler.removeMessages(80);
        StepCounter2.getInstance().start(this);
    }

    /**
     * EventBus calls this on the main thread for each LoginBean posted while the screen is
     * resumed. The incoming bean replaces the field, but the earlier company code is copied onto
     * it first, so it still reaches PerfectFileActivity under code 79; the request itself does not
     * send the code.
     */
    public void onEventMainThread(LoginBean bean) {
        bean.code = loginBean.code;
        loginBean = bean;
        submitThirdLogin(loginBean, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoadingDialog.dismissLoading();
        // Registration lasts only from onResume to onPause. Closing the loading dialog here clears
        // any dialog left from launching a third-party login.
        EventBus.getDefault().register(this);
    }

    /**
     * Only the activity used as a context is held weakly, and handling stops once it has been
     * collected; loginBean and isBindRegister are read straight from the enclosing instance.
     */
    private class ActivityHandler extends Handler {
        private WeakReference<RegisterActivity> activityRef;

        ActivityHandler(RegisterActivity activity) {
            activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final RegisterActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 7:
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    LoadingDialog.dismissLoading();
                    break;
                case 81: {
                    LoadingDialog.dismissLoading();
                    // Carries the bean as login_bean together with is_reg and the bind flag. In
                    // bind mode this screen finishes; otherwise it stays in the back stack.
                    Intent successIntent = new Intent(activity, IdentifyingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("login_bean", loginBean);
                    successIntent.putExtras(bundle);
                    successIntent.putExtra("is_reg", true);
                    successIntent.putExtra("bind_register_mark", isBindRegister);
                    startActivity(successIntent);
                    if (isBindRegister) {
                        finish();
                    }
                    break;
                }

                case 82: {
                    // ErrorHandler sees the server code first, and the generic toast appears only
                    // when it returns false. After an exception, arg1 is 0.
                    if (!ErrorHandler.handle(activity, msg.arg1))
                        ToastUtil.showMessage("注册失败！请再次尝试！");
                    LoadingDialog.dismissLoading();
                    break;
                }
                case 77:
                    /** 登录成功，直接登录并保存信息*/
                    LoadingDialog.dismissLoading();
                    // Program state and navigator flags are reset before the account is saved, so
                    // the main screen opens fresh. A guide preference is set to false, refresh
                    // flags are set, ProgramMainActivity opens with is_myself, and this screen
                    // finishes. If obj is not a UserAccount, only a toast appears.
                    ProgramState.clearAll();
                    ProgramState.currentIndex = -1;
                    MainNavigator.resetReuseFlags();
                    LoadingDialog.dismissLoading();
                    if (msg.obj != null && msg.obj instanceof UserAccount) {
                        UserAccount ua = (UserAccount) msg.obj;
                        AccountManager.getInstance().saveAccount(ua);
                        Intent intent = new Intent(activity, ProgramMainActivity.class);
                        PrefsUtil.putBoolean2("guide", "is_show_user_info_first_reg_guide", false);
                        ProgramMainActivity.needRefresh = true;
                        MainActivity.needReload = true;
                        intent.putExtra("is_myself", true);
                        activity.startActivity(intent);
                        RegisterActivity.this.finish();
                        ProgramState.resetMessages();
                    } else {
                        ToastUtil.showMessage("登录失败！请再次尝试！");
                    }
                    break;
                case 79: {
                    LoadingDialog.dismissLoading();
                    // Reached on server error 4027. It opens PerfectFileActivity with the bean as
                    // reg_bean and is_third set to true, and does not finish this screen.
                    Intent registerIntent = new Intent(RegisterActivity.this, PerfectFileActivity.class);
                    Bundle bugle = new Bundle();
                    bugle.putSerializable("reg_bean", loginBean);
                    registerIntent.putExtras(bugle);
                    registerIntent.putExtra("is_third", true);
                    RegisterActivity.this.startActivity(registerIntent);
                    break;
                }
                case 80:
                    LoadingDialog.dismissLoading();
                    // Error 4032 gets its own message; any other code goes to ErrorHandler, with
                    // the generic toast as a fallback.
                    if (msg.arg1 == 4032) {
                        ToastUtil.showMessage("本机已注册过多账号，注册失败");
                    } else if (!ErrorHandler.handle(activity, msg.arg1))
                        ToastUtil.showMessage("注册失败！请再次尝试！");
                    break;
            }
        }
    }
}
