/*
 * Receives Tencent SDK callbacks for both sharing and QQ login, and loginType chooses the branch.
 * With 0 it posts a ShareTypeEvent carrying the current share type. With 1 or 2 it reads the token
 * and openid from the auth response, stores them on the Tencent instance and requests the user
 * profile. QqUserInfoListener then fills the LoginBean built in onComplete with nickname, avatar
 * and gender and posts it on EventBus. The profile callback relies on onComplete having created
 * userInfo first. Errors and cancels are ignored.
 */
package com.dalmetia.ricedonate.share.helper;

import android.app.Activity;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.login.LoginBean;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QqLoginListener implements IUiListener {

    private Activity activity;
    private Tencent tencent;

    /**
     * One listener is reused for every profile request made by this instance.
     */
    private QqUserInfoListener userInfoListener = new QqUserInfoListener();

    /**
     * 记录回调类型，0为分享，1和2为登录。
     */
    public int loginType = -1;

    /**
     * A new bean is built on each successful login response, and saveUserInfo later completes that
     * same object.
     */
    private LoginBean userInfo;

    public QqLoginListener(Activity activity, Tencent tencent) {
        this.activity = activity;
        this.tencent = tencent;
    }

    @Override
    public void onError(UiError arg0) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onComplete(Object arg0) {
        try {
            if(loginType == 0){
                EventBus.getDefault().post(new ShareTypeEvent(SocialShare.getShareType()));
            }else{
                // 登录
                if (loginType == 1 || loginType == 2) {
                    // The SDK result is parsed through its string form, so any object that prints
                    // as JSON works here.
                    JSONObject jsonObject = new JSONObject(arg0.toString());
                    String authToken = jsonObject.optString("access_token");
                    userInfo = new LoginBean();//用来返回登录的响应结果
                    userInfo.platformType = "4001";
                    userInfo.accessToken = authToken;
                    userInfo.openId = jsonObject.optString("openid");
                    // With an empty token the bean is never posted and no profile request is made.
                    if (TextUtils.isEmpty(authToken)) {
                        ToastUtil.showMessage("QQ授权出错！");
                    } else {
                        // The response is parsed again for saveAuthInfo. Its getString calls throw
                        // if openid, access_token or expires_in is missing, and that is caught
                        // inside.
                        saveAuthInfo(new JSONObject(arg0.toString()));
                        requestUserInfo();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存第三方账号的授权信息
     */
    private void saveAuthInfo(JSONObject jsonObject){
        try {
            // The token is applied before requestUserInfo reads getQQToken, which is why
            // saveAuthInfo runs first.
            String openId = jsonObject.getString("openid");
            String authToken = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            tencent.setAccessToken(authToken, expires);
            tencent.setOpenId(openId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求用户信息
     */
    private void requestUserInfo(){
        QQToken qqToken = tencent.getQQToken();
        UserInfo info = new UserInfo(activity, qqToken);
        info.getUserInfo(userInfoListener);
    }

    /**
     * 用户信息结果回调，保存用户信息
     */
    private void saveUserInfo(JSONObject object){
        userInfo.nickname = object.optString("nickname");
        // The avatar prefers figureurl_qq_2 and falls back to figureurl_qq_1. If both are empty,
        // avatarUrl keeps its current value.
        if (!object.optString("figureurl_qq_2","").equals("")) {
            userInfo.avatarUrl = object.optString("figureurl_qq_2");
        } else if (!object.optString("figureurl_qq_1","").equals("")) {
            userInfo.avatarUrl = object.optString("figureurl_qq_1");
        }

        // 保存用户性别，男的保存1，女的保存2， 未知的保存0
        String v = object.optString("gender");
        // A missing or empty gender leaves the bean's gender untouched.
        if (!TextUtils.isEmpty(v)) {
            if ("男".equals(v)) {
                userInfo.gender = 1;
            } else if ("女".equals(v)) {
                userInfo.gender = 2;
            } else {
                userInfo.gender = 0;
            }
        }

        // The LoginBean itself is the event, so subscribers receive it by its type.
        EventBus.getDefault().post(userInfo);
    }

    /**
     * QQ用户信息请求回调
     */
    private class QqUserInfoListener implements IUiListener {

        @Override
        public void onComplete(Object arg0) {
            JSONObject response = null;
            try {
                response = new JSONObject(arg0.toString());
                // A ret of 0 means success. getInt throws when ret is missing, and the empty catch
                // below then swallows it.
                int ret = response.getInt("ret");
                if (ret != 0) {
                    // For ret 100030 the code asks the SDK to re-authorise with scope "all" and
                    // ignores the result. Any other nonzero ret shows a toast with the code
                    // appended.
                    if (ret == 100030) {
                        Runnable rr = new Runnable() {
                            @Override
                            public void run() {
                                tencent.reAuth(activity, "all", new IUiListener() {
                                    @Override
                                    public void onComplete(Object arg0) {
                                    }

                                    @Override
                                    public void onError(UiError arg0) {
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                        };
                        // The re-authorisation call is posted to the UI thread.
                        activity.runOnUiThread(rr);
                    } else {
                        ToastUtil.showMessage("第三方授权出错！" + ret);
                    }
                } else {
                    saveUserInfo((JSONObject) arg0);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onError(UiError arg0) {
        }

        @Override
        public void onCancel() {
        }
    }
}
