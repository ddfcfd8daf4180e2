/*
 * Runs a password-reset screen. It collects a phone number and a new password, checks them when
 * Next is tapped, and sends SMS request 604 with sms_type 3. When the server returns error 0, it
 * opens IdentifyingActivity with a LoginBean and the is_reset flag. As the user types, the Next
 * button's look follows whether the input is valid. Server errors, transport failures and
 * unreadable responses are all passed to ErrorHandler.
 */
package com.dalmetia.ricedonate.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ResetPasswordActivity extends MBaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private EditText passwordInput;
    private TextView nextButton;

    /**
     * ErrorHandler's return value is ignored, so unlike RegisterActivity this screen shows no
     * generic fallback toast. Transport failures and parse errors pass code 0.
     */
    private void handleError(int code) {
        ErrorHandler.handle(this, code);
    }

    /**
     * 申请验证码
     *
     * @param phone       手机号
     * @param checkDevice 短信类型
     */
    private void sendSmsCode(final String phone, int checkDevice) {
        // An empty phone sends nothing and gives no feedback; onClick only calls this after the
        // 11-character check. The sms_type value is sent as the decimal string of the int.
        if (!phone.equals("")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("sms_type", checkDevice + "");
            ApiClient.getInstance().sendRequest(604, params, new JsonResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    handleError(0);
                    Log.i("devuser", "Track 33333 Fail");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                    super.onSuccess(statusCode, headers, data);

                    try {
                        int error = data.getInt("error");
                        if (error == 0) {
                            // goToIdentify reads the fields again when the response arrives, so
                            // any edits made while the request was pending are what get passed on.
                            goToIdentify();
                            Log.i("devuser", "Track Share Success " + "data:" + data);
                        } else {
                            handleError(error);
                            Log.i("devuser", "Track 11111 Fail");
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        handleError(0);
                        Log.i("devuser", "Track 22222 Fail");
                    }
                }
            });
        }
    }

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("重设密码");

        nextButton = (TextView) findViewById(R.id.tv_next);
        nextButton.setOnClickListener(this);

        phoneInput = (EditText) findViewById(R.id.ed_passport);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });

        passwordInput = (EditText) findViewById(R.id.ed_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });
    }

    /**
     * Only the background changes here. It is dimmed unless the phone has exactly 11 characters
     * and the password has 6 to 16; for example, a 17-character password gives the dimmed look.
     * onClick repeats these checks before sending.
     */
    private void updateNextButton() {

        if (phoneInput.getEditableText().toString().length() != 11 ||
                passwordInput.getEditableText().toString().length() < 6 ||
                passwordInput.getEditableText().toString().length() > 16) {
            nextButton.setBackgroundResource(R.drawable.round_button_orange150);
        } else {
            nextButton.setBackgroundResource(R.drawable.round_button_orange1);
        }

    }

    private void goToIdentify() {
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The bean is filled as a phone account, with account type "0" and an empty access token,
        // and is serialized under login_bean.
        LoginBean loginBean = new LoginBean();
        loginBean.passport = phone;
        loginBean.phone = phone;
        loginBean.password = password;
        loginBean.accountType = "0";
        loginBean.accessToken = "";

        Intent intent = new Intent(this, IdentifyingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("login_bean", loginBean);
        intent.putExtras(bundle);
        intent.putExtra("is_reset", true);
        startActivity(intent);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_next: {
                String phone = phoneInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Checks run in order, phone length and then the password bounds, so only one
                // toast is shown per tap.
                if (phone.length() != 11) {
                    ToastUtil.showMessage("手机号应该是11位数字");
                } else {
                    if (password.length() < 6) {
                        ToastUtil.showMessage("密码长度在6位以上");
                    } else if (password.length() > 16) {
                        ToastUtil.showMessage("密码长度在16位以下");
                    } else {
                        /** sms_type=3，表示重设密码短信*/
                        sendSmsCode(phone, 3);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_activity);
        // initViews must follow setContentView, because it finds every view by id.
        initViews();
    }
}
