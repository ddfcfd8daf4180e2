/*
 * Runs the user's own profile tab. It shows either a guest panel or the user's header, a list of
 * counters and shortcuts, and a bottom tab bar. onResume sends a profile request, and the reply
 * comes back through the message handler to fillProfile, which writes the counters into the views.
 * Tapping the avatar or the header sends a second request whose parsed result is put in DataCache
 * and handed to UserMainActivity by id. Both requests write the shared requestTime, so only the
 * newest one's reply is acted on. The WeChat binding path starts from a LoginBean event, checks
 * the binding state and may then call the bind request. Both WeChat steps are guarded by boolean
 * flags so they never run twice at once.
 */
package com.dalmetia.ricedonate.main.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.feedback.FeedbackActivity2;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.ricepartner.InvitePartnerActivity;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.BindWeixinAttentionDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.im.info.model.MyProfile;
import com.dalmetia.ricedonate.im.info.page.DonateParnterActivity;
import com.dalmetia.ricedonate.im.info.page.FavProjectActivity;
import com.dalmetia.ricedonate.im.info.page.FavProjectTabActivity;
import com.dalmetia.ricedonate.im.info.page.FollowPage;
import com.dalmetia.ricedonate.message.page.MessageActivity;
import com.dalmetia.ricedonate.im.info.page.RiceFragActivity2;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.login.LoginBean;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.message.pullmsg.PullMessage;
import com.dalmetia.ricedonate.more.MoreActivity;
import com.dalmetia.ricedonate.other.qrcode.CaptureActivity;
import com.dalmetia.ricedonate.other.rank.RankTabActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserInfoActivity extends MBaseActivity implements View.OnClickListener {

	/**
	 * Created in the constructor and set to null in onDestroy; network callbacks check it for null
	 * before posting, so results that arrive after destruction are dropped.
	 */
	private Handler handler;

    /**
     * Starts as an empty MyProfile rather than null, so click handlers that read its fields work
     * before the first profile reply.
     */
    private MyProfile profile;
    /**
     * Last parsed home-page profile; it is also published to ProgramState.mainPagePanel, but only
     * when it describes the user themself.
     */
    private UserProfile mainPageInfo;
    /**
     * Id of the DataCache entry handed to UserMainActivity; -1 means nothing was put in the cache,
     * so onDestroy has nothing to release.
     */
    private int dataCacheId = -1;
    private AsyncImageView avatarView;
    private TextView nicknameView;
    private TextView levelView;
    private View selfView;
    private View guestView;
    private View firstRegView;
    private TextView loginView;
    private View bindWechatView;
    private View closeWechatView;
    /**
     * Each flag is true only while its request is in flight; both callbacks reset it, so a
     * repeated event or tap is ignored until a reply arrives.
     */
    private boolean bindChecking;
    private boolean wechatBinding;
    private IWXAPI wxApi;
    /**
     * Kept from the last LoginBean event, because both WeChat requests read unionId from it (and
     * bindWechat also reads avatarUrl and nickname); it must be set before checkWechatBinding
     * runs.
     */
    private LoginBean loginEvent;
    /**
     * Start time of the newest request, shared by loadProfile and loadUserMainInfo; each callback
     * compares its own captured copy with it to tell whether a newer request has replaced it.
     */
    private long requestTime;
    /**
     * Time of the last back press that showed the exit toast; 0 means the first press always
     * counts as more than 3000 ms later.
     */
    private long lastBackPressTime = 0;

	/**
	 * The handler is created here, not in onCreate, so it already exists when any request callback
	 * runs.
	 */
	public UserInfoActivity() {
		profile = new MyProfile();
	    bindChecking = false;
        wechatBinding = false;
		handler = new MessageHandler(this);
	}

	/**
	 * Moves network results onto the main thread, where they update the views. The activity is
	 * held only weakly, and every message is ignored once it has been collected.
	 */
	private class MessageHandler extends Handler {
		private WeakReference<UserInfoActivity> activityRef;

		MessageHandler(UserInfoActivity activity) {
			activityRef = new WeakReference<UserInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UserInfoActivity activity = activityRef.get();

			if (activity != null) {
				switch (msg.what) {
				// Both codes end the same way: the loading dialog is closed and the
				// network-failure toast is shown.
				case 7:
				case 63:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("网络连接失败，请检查网络");
					break;
				// By this time loadProfile has already replaced profile, so fillProfile shows the
				// new data.
				case 14:
					fillProfile();
					break;
                // The parsed profile goes into DataCache and only its integer id is put into the
                // Intent. The id is remembered in dataCacheId so that onDestroy can release the
                // entry.
                case 124:
                    LoadingDialog.dismissLoading();
                    if (msg.obj != null && msg.obj instanceof UserProfile) {
                        Intent intent = new Intent(activity, UserMainActivity.class);
                        dataCacheId = DataCache.getInstance().put(msg.obj);
                        intent.putExtra("intent_key_datacache_id", dataCacheId);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    break;
                case 125:
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("用户数据获取错误");
                    break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sends request 311 for the counters of the logged-in account and stores the parsed result in
	 * profile. The result is then shown by posting message 14, which makes fillProfile run on the
	 * main thread.
	 */
	private void loadProfile(final String userId) {
		requestTime = System.currentTimeMillis();
		// Captured so the callbacks can check staleness. Example: loadProfile sets requestTime to
		// 1000, then the avatar is tapped at 1200; when the 1000 reply arrives, 1000 != 1200, so
		// it is dropped.
		final long requestId = requestTime;
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("uid", AccountManager.getInstance().getUid());
        paramMap.put("proto_ver", "2");
        ApiClient.getInstance().sendRequest(311, paramMap, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Responses of an older request are ignored
                if (requestId == requestTime) {
                    if (handler != null) {
                        handler.obtainMessage(7).sendToTarget();
                    }
                    Log.i("tracklog", "Track 333333 Fail");
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);

                if (requestId == requestTime) {
                    try {
                        int errorCode = response.getInt("error");
                        if (errorCode == 0) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            Message msg = handler.obtainMessage(14);
                            // profile is replaced on the callback thread before message 14 is
                            // sent. ProgramState.infoPanel lets a newly created instance fill its
                            // views at once, before its own request returns.
                            profile = MyProfile.parse(jsonObject);
                            ProgramState.infoPanel = profile;
                            Log.i("tracklog", "Track Share Success data:" + response);
                            if (handler != null) {
                                msg.sendToTarget();
                            }
                        }
                        else {
                            if (handler != null) {
                                // A nonzero error code and a parse exception both post message 15,
                                // so the caller sees the same result for both.
                                handler.obtainMessage(15).sendToTarget();
                            }
                            Log.i("tracklog", "Track 11111 Fail");
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (handler != null) {
                            handler.obtainMessage(15).sendToTarget();
                        }
                        Log.i("tracklog", "Track 22222 Fail");
                    }
                }
            }

        });
	}

	/**
	 * INVISIBLE rather than GONE keeps the dot's layout space, so the bottom bar does not shift
	 * when the dot toggles.
	 */
	private void updateRedDot() {
	    if (UnreadManager.getInstance().hasRecentUnread()) {
	        findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
	    }
	    else {
	        findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
	    }
	}

    /**
     * Shows the loading dialog and sends request 316 for the given user's home page. On success it
     * posts message 124, and the handler then opens UserMainActivity; every outcome ends in a
     * message that closes the dialog.
     */
    private void loadUserMainInfo(final String userId) {
        LoadingDialog.showLoading(this);
        // Overwrites the same requestTime as loadProfile, so a profile reply still in flight is
        // ignored after this call.
        requestTime = System.currentTimeMillis();
        final long requestId = requestTime;
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("uid", userId);
        // my_uid is sent only for a logged-in account; otherwise the request carries just the
        // target uid.
        if (AccountManager.getInstance().isLoggedIn()) {
            paramMap.put("my_uid", AccountManager.getInstance().getUid());
        }
        ApiClient.getInstance().sendRequest(316, paramMap, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (requestId == requestTime){
                    if (handler != null) {
                        handler.obtainMessage(7).sendToTarget();
                    }
                    Log.i("tracklog","Track 333333 Fail");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);

                if (requestId == requestTime) {
                    try {
                        int errorCode = response.getInt("error");
                        if (errorCode == 0) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // The JSON is parsed twice: one copy goes to the message for
                            // UserMainActivity and the other stays in mainPageInfo, so the two
                            // never share an object.
                            Message msg = handler.obtainMessage(124);
                            msg.obj = UserProfile.parse(jsonObject);
                            mainPageInfo = UserProfile.parse(jsonObject);
                            if (mainPageInfo.oneself) {
                                ProgramState.mainPagePanel = mainPageInfo;
                            }
                            Log.i("tracklog", "Track Share Success data:" + response);
                            if (handler != null) {
                                msg.sendToTarget();
                            }
                        }
                        else {
                            if (handler != null) {
                                handler.obtainMessage(125).sendToTarget();
                            }
                            Log.i("tracklog", "Track 11111 Fail");
                        }
                    }
                    catch(Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (handler != null) {
                            handler.obtainMessage(125).sendToTarget();
                        }
                        Log.i("tracklog","Track 22222 Fail");
                    }
                }
            }
        });
    }

	/**
	 * Marks the fourth tab as the current one, using the clicked icon and the orange text, and
	 * wires the other three tab buttons to onClick.
	 */
	private void initBottomBar() {
		findViewById(R.id.rl_btn_1).setOnClickListener(this);
		findViewById(R.id.rl_btn_2).setOnClickListener(this);
		findViewById(R.id.rl_btn_3).setOnClickListener(this);

		((ImageView) findViewById(R.id.btn_4)).setImageResource(R.drawable.bottom_bar_me_click);
		((TextView) findViewById(R.id.tv_4)).setTextColor(getResources().getColor(R.color.orange1));

		// This screen clears its own tab's badge; updateRedDot controls red_dot3.
		findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
	}

	/**
	 * Special users see the guest panel with the register prompt; other users see their nickname
	 * and avatar. It reads views set in initViews, so it must run after it.
	 */
	private void refreshUserHeader() {
        if (AccountManager.getInstance().isSpecialUser()) {
            selfView.setVisibility(View.GONE);
            guestView.setVisibility(View.VISIBLE);

            // The first-registration guide is shown unless the preference has been stored as
            // false.
            if (PrefsUtil.getBoolean2("guide", "is_show_user_info_first_reg_guide", true)) {
                firstRegView.setVisibility(View.VISIBLE);
            }
            else {
                firstRegView.setVisibility(View.GONE);
            }
        }
        else {
            selfView.setVisibility(View.VISIBLE);
            guestView.setVisibility(View.GONE);

            nicknameView.setText(AccountManager.getInstance().getNickname());
            avatarView.setImageUrl(AccountManager.getInstance().getAvatar());
        }
	}

    /**
     * Creates and registers the WeChat API object that startWechatLogin uses; onCreate calls it,
     * so a click on the bind row before onCreate ends is not expected.
     */
    private void initWeixin() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Sends a WeChat authorization request for user-info scope; this class continues the binding
     * flow only when a LoginBean event arrives in onEventMainThread.
     */
    private void startWechatLogin() {
        if (!wxApi.isWXAppInstalled()) {
            LoadingDialog.dismissLoading();
            ToastUtil.showMessage("请先安装微信");
        }
        else {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        }
    }

	/**
	 * Looks up and wires every view in the page layout, so it must run after setContentView.
	 * refreshUserHeader, fillProfile and updateBindButton all depend on the fields it assigns.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.title)).setText("我");
		findViewById(R.id.btn_back).setVisibility(View.GONE);

        findViewById(R.id.rl_list_message).setOnClickListener(this);
        findViewById(R.id.rl_list_invate).setOnClickListener(this);
        findViewById(R.id.rl_list_gift).setOnClickListener(this);
        findViewById(R.id.rl_list_fav).setOnClickListener(this);
        findViewById(R.id.rl_list_donate).setOnClickListener(this);
        findViewById(R.id.rl_list_frag).setOnClickListener(this);
        findViewById(R.id.rl_list_rank).setOnClickListener(this);
        findViewById(R.id.ll_tap1).setOnClickListener(this);
        findViewById(R.id.ll_tap2).setOnClickListener(this);
        findViewById(R.id.ll_tap3).setOnClickListener(this);
        findViewById(R.id.ib_qrcode).setOnClickListener(this);
        findViewById(R.id.rl_aboutus).setOnClickListener(this);
        findViewById(R.id.rl_list_feedback).setOnClickListener(this);
        findViewById(R.id.rl_list_more).setOnClickListener(this);

        selfView = findViewById(R.id.ll_self);
        selfView.setOnClickListener(this);
        guestView = findViewById(R.id.ll_guest);
        guestView.setOnClickListener(this);
        firstRegView = findViewById(R.id.rl_first_reg);
        loginView = (TextView) findViewById(R.id.tv_login);
        loginView.setOnClickListener(this);
        // Gives the login text a pressed look by hand: it fills orange on press and goes back to
        // the outlined style on release or cancel. The listener returns false, so the click
        // listener still fires.
        loginView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    loginView.setTextColor(getResources().getColor(R.color.white));
                    loginView.setBackgroundResource(R.drawable.round_button_orange1);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    loginView.setTextColor(getResources().getColor(R.color.orange1));
                    loginView.setBackgroundResource(R.drawable.round_button_side_orange1_1dp);
                    break;
                }
                return false;
            }
        });

        avatarView = (AsyncImageView)findViewById(R.id.iv_head);

		((SelfPhotoImageView) findViewById(R.id.iv_guest)).setImageUrl(AccountManager.getInstance().getAvatar());

		nicknameView = (TextView) findViewById(R.id.tv_nickname);
		levelView = (TextView) findViewById(R.id.tv_level);
        levelView.setOnClickListener(this);
        findViewById(R.id.rl_list_rice).setOnClickListener(this);
		
		// The update tag is set once, when the views are built; it is not checked again on resume.
		if (UpdateChecker.hasNewVersion()) {
		    findViewById(R.id.tv_update_new).setVisibility(View.VISIBLE);
		}
		else {
		    findViewById(R.id.tv_update_new).setVisibility(View.GONE);
		}

		updateRedDot();

        // bindWechatView must be assigned before updateBindButton, because that method sets its
        // visibility.
        bindWechatView = findViewById(R.id.rl_bind_wechat);
        bindWechatView.setOnClickListener(this);
        closeWechatView = findViewById(R.id.iv_close_wechat);
        closeWechatView.setOnClickListener(this);
        updateBindButton();
	}

	private void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}

    /**
     * An empty invite code hides the QR scan button; any other value shows it.
     */
    private void updateQrButton() {
        if (AccountManager.getInstance().getUserInviteCode().equals("")) {
            findViewById(R.id.ib_qrcode).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ib_qrcode).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The preference key is built per account from the uid hash, so closing the button for one
     * account does not hide it for another. A stored value of 1 wins over the bound check.
     */
    private void updateBindButton() {
        // The button stays hidden once the user has closed it or the account is bound
        if (PrefsUtil.getIntDefault("bind_weixin", "show_button_" + AccountManager.getInstance().getUidMd5()) == 1) {
            bindWechatView.setVisibility(View.GONE);
        }
        else if (AccountManager.getInstance().isWeixinBound()) {
            bindWechatView.setVisibility(View.GONE);
        }
        else {
            bindWechatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the row now and stores 1 under the same per-account key that updateBindButton reads,
     * so the row stays hidden on later launches.
     */
    private void hideBindButton() {
        bindWechatView.setVisibility(View.GONE);
        PrefsUtil.putInt2("bind_weixin", "show_button_" + AccountManager.getInstance().getUidMd5(), 1);
    }

	/**
	 * Copies profile and account values into the views. An avatar string of 10 characters or fewer
	 * is treated as no image. For the gift row: if the stored timestamp is 500 and
	 * profile.benefitTimestamp is 500, benefitMsg shows in gray; if the server sends 600, the
	 * orange new-benefit text shows until the gift row is tapped and 600 is stored.
	 */
	private void fillProfile() {
		ImageButton moreInfoBtn = (ImageButton) findViewById(R.id.btn_share2);
		ProgramState.infoPanel = profile;

		if (AccountManager.getInstance().getAvatar().length() > 10) {
		    avatarView.setImageUrl(AccountManager.getInstance().getAvatar());
		}
		else {
		    avatarView.setImageUrl(null);
		}
		avatarView.setOnClickListener(this);

		nicknameView.setText(AccountManager.getInstance().getNickname());
		// Also pushes the server level into AccountManager, so other screens that read it see the
		// value shown here.
		AccountManager.getInstance().setLevel(profile.level);
		levelView.setText("Lv." + profile.level);

		moreInfoBtn.setVisibility(View.GONE);

		((TextView) findViewById(R.id.tv_num_list_invate)).setText("即获 " + profile.activateRice + " 粒米");
		((TextView) findViewById(R.id.tv_num_list_frag)).setText("" + profile.riceFlowTip);
		((TextView) findViewById(R.id.tv_follow)).setText("" + profile.followNum);
		((TextView) findViewById(R.id.tv_fans)).setText("" + profile.fansNum);
		((TextView) findViewById(R.id.tv_partner)).setText("" + profile.orgNum);
		((TextView) findViewById(R.id.tv_num_list_message)).setText("" + profile.msg);
		((TextView) findViewById(R.id.tv_num_list_fav)).setText("" + profile.favProjectNum);
		((TextView) findViewById(R.id.tv_num_list_donate)).setText("" + profile.donateProjectNum);

		// A changed benefit timestamp means there are new benefits to show
		if (PrefsUtil.getIntDefault("fan", "time_stamp" + AccountManager.getInstance().getUidMd5()) == profile.benefitTimestamp) {
			((TextView) findViewById(R.id.tv_num_list_gift)).setText(profile.benefitMsg + "");
			((TextView) findViewById(R.id.tv_num_list_gift)).setTextColor(getResources().getColor(R.color.gray4));
		} else {
			((TextView) findViewById(R.id.tv_num_list_gift)).setText("有新福利");
			((TextView) findViewById(R.id.tv_num_list_gift)).setTextColor(getResources().getColor(R.color.orange1));
		}
	}

    /**
     * With no level URL in the profile, the web page is opened by the url_name key and it resolves
     * the address itself. Otherwise the exact URL is passed, together with a fixed back-button
     * title.
     */
    private void openLevelExplain() {
        Intent intent = new Intent(this, FaqWebViewActivity.class);

        if (TextUtils.isEmpty(profile.levelExplainUrl)) {
            intent.putExtra("url_name", "level_explain_url");
        }
        else {
            intent.putExtra("web_url", profile.levelExplainUrl);
            intent.putExtra("jump_back_name", "等级说明和米袋上限");
        }
        startActivity(intent);
    }

    /**
     * Asks the server (request 317) how this account and this WeChat unionId relate, then decides
     * whether to bind. It reads loginEvent, so it may only run after onEventMainThread has stored
     * one.
     */
    private void checkWechatBinding() {
        if (!bindChecking) {
            LoadingDialog.showLoading(this);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("uid", AccountManager.getInstance().getUid());
            paramMap.put("unionid", loginEvent.unionId);
            // Set before sending; both callbacks clear it first, so even a reply that fails to
            // parse unlocks the next check.
            bindChecking = true;
            ApiClient.getInstance().sendRequest(317, paramMap, new JsonResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    bindChecking = false;
                    LoadingDialog.dismissLoading();
                    Log.i("tracklog", "Track 333333 Fail");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    super.onSuccess(statusCode, headers, response);

                    bindChecking = false;
                    LoadingDialog.dismissLoading();

                    try { 
                        int errorCode = response.getInt("error");
                        if (errorCode == 0) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            int userBound = jsonObject.getInt("user_bound");
                            int weixinBound = jsonObject.getInt("weixin_bound");
                            int weixinUsed = jsonObject.getInt("weixin_used");
                            // Order matters: an account already bound on the server is recorded
                            // locally and the row is hidden, without calling bindWechat.
                            if (userBound == 1) {
                                UserAccount userAccount = AccountManager.getInstance().getAccount();
                                userAccount.weixinPass = 1;
                                AccountManager.getInstance().saveAccount(userAccount);
                                ToastUtil.showMessage("已绑定微信号");
                                hideBindButton();
                            }
                            else if (weixinUsed == 1) {
                                if (weixinBound == 1) {
                                    ToastUtil.showMessage("该微信号已绑定其他账号");
                                }
                                else {
                                    DialogManager.getInstance().enqueue(new BindWeixinAttentionDialog(activity, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            bindWechat();
                                        }
                                    }));
                                }
                            }
                            else {
                                bindWechat();
                            }
                            Log.i("tracklog", "Track Share Success data:" + response);
                            
                        } else {
                            Log.i("tracklog", "Track 11111 Fail");
                        }
                    }
                    catch(Exception e) {
                        DebugLog.logError(e.getMessage());
                        Log.i("tracklog", "Track 22222 Fail");
                    }
                }
            });
        }
    }

    /**
     * Sends request 318 to bind the WeChat identity from loginEvent to the current uid. On success
     * it marks the account as bound and hides the bind row for good.
     */
    private void bindWechat() {
        if (!wechatBinding) {
            wechatBinding = true;
            LoadingDialog.showLoading(this);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("uid", AccountManager.getInstance().getUid());
            paramMap.put("unionid", loginEvent.unionId);
            paramMap.put("avatar", loginEvent.avatarUrl);
            paramMap.put("nickname", loginEvent.nickname);
            ApiClient.getInstance().sendRequest(318, paramMap, new JsonResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    LoadingDialog.dismissLoading();
                    wechatBinding = false;
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    Log.i("tracklog", "Track 333333 Fail");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    super.onSuccess(statusCode, headers, response);

                    LoadingDialog.dismissLoading();
                    wechatBinding = false;

                    try { 
                        int errorCode = response.getInt("error");
                        // Saving weixinPass = 1 makes AccountManager report the account as bound,
                        // so updateBindButton keeps the row hidden even if the preference is
                        // cleared.
                        if (errorCode == 0) {
                            ToastUtil.showToast("绑定成功", true);
                            UserAccount userAccount = AccountManager.getInstance().getAccount();
                            userAccount.weixinPass = 1;
                            AccountManager.getInstance().saveAccount(userAccount);
                            hideBindButton();
                            Log.i("tracklog", "Track Share Success data:" + response);
                        }
                        else {
                            ToastUtil.showMessage("网络连接失败，请检查网络");
                            Log.i("tracklog", "Track 11111 Fail");
                        }
                    }
                    catch(Exception e) {
                        DebugLog.logError(e.getMessage());
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                        Log.i("tracklog", "Track 22222 Fail");
                    }
                }
            });
        }
    }

    /**
     * Only the QR capture is started for a result on this screen, so any RESULT_OK is treated as a
     * scan. The scanned text is opened as a web page with a token requested.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
            Intent intent = new Intent(this, FaqWebViewActivity.class);
            intent.putExtra("web_url", scanResult);
            intent.putExtra("is_need_token", true);
            startActivity(intent);
        }
    }

    /**
     * Plays the reverse slide animation when the activity finishes through the system back path.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

	/**
	 * Handles every click target wired in initViews and initBottomBar. Rows that need a real
	 * account send special users to registration instead.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
        // Navigator
        case R.id.rl_btn_1:
        case R.id.rl_btn_2:
        case R.id.rl_btn_3:
        case R.id.rl_btn_4:
            // MainNavigator picks the tab from the view id, so the tab ids must stay in step with
            // what it expects.
            MainNavigator.openTab(this, v.getId());
            break;

        // Level
        case R.id.tv_level:
        case R.id.rl_list_rice:
            openLevelExplain();
            break;

		// User Info
        case R.id.iv_head:
        case R.id.ll_self:
            // Always asks for the user's own uid, so the home page opened from here is always the
            // user's own.
            loadUserMainInfo(AccountManager.getInstance().getUid());
            break;

        // Register
        case R.id.iv_guest:
        case R.id.tv_login:
            openRegister();
            break;

        // Qr
		case R.id.ib_qrcode:
		    Intent qrIntent = new Intent(this, CaptureActivity.class);
		    // Request code 0 is not checked in onActivityResult; any OK result is read as a scan.
		    startActivityForResult(qrIntent, 0);
		    break;

        // Follow Page
		case R.id.ll_tap1:
		    Intent intent1 = new Intent(this, FollowPage.class);
            intent1.putExtra("intent_key_userid", AccountManager.getInstance().getUid());
            intent1.putExtra("intent_key_is_show_follow", true);
            intent1.putExtra("intent_key_is_show_myself", true);
            startActivity(intent1);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.ll_tap2:
	          Intent intent2 = new Intent(this, FollowPage.class);
	            intent2.putExtra("intent_key_userid", AccountManager.getInstance().getUid());
	            intent2.putExtra("intent_key_is_show_follow", false);
	            intent2.putExtra("intent_key_is_show_myself", true);
	            startActivity(intent2);
	            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	            // Opening the fans list clears the friend unread count after the activity has been
	            // started.
	            UnreadManager.getInstance().clearModuleUnread("friend");
			break;
        case R.id.ll_tap3:
            startActivity(new Intent(this, DonateParnterActivity.class));
            break;

        // Wechat
        case R.id.rl_bind_wechat:
            // Special users cannot bind WeChat, so they are sent to registration instead of the
            // WeChat login.
            if (AccountManager.getInstance().isSpecialUser()) {
                Intent authIntent = new Intent(activity, RegisterActivity.class);
                startActivity(authIntent);
                authIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            else {
                startWechatLogin();
            }
            break;
        case R.id.iv_close_wechat:
            hideBindButton();
            break;

		// List Items
		case R.id.rl_list_message:
		    startActivity(new Intent(this, MessageActivity.class));
			break;
		case R.id.rl_list_invate:
		    if (AccountManager.getInstance().isSpecialUser()) {
		        openRegister();
		    }
		    else {
		        startActivity(new Intent(this, InvitePartnerActivity.class));
		    }
			break;
		case R.id.rl_list_gift:
		    if (AccountManager.getInstance().isSpecialUser()) {
                openRegister();
            }
            else {
		        // Stores the current benefit timestamp before opening the page, so the next
		        // fillProfile finds them equal and shows the gray message instead of the
		        // new-benefit text.
		        PrefsUtil.putInt2("fan", "time_stamp" + AccountManager.getInstance().getUidMd5(), profile.benefitTimestamp);
		        Intent intent9 = new Intent(this, BannerWebViewActivity.class);
		        intent9.putExtra("has_comment", false);
		        intent9.putExtra("has_share", false);
		        intent9.putExtra("web_url", profile.benefitUrl);
		        intent9.putExtra("has_close", true);
		        startActivity(intent9);
            }
			break;
		case R.id.rl_list_frag:
			Intent intent4 = new Intent(this, RiceFragActivity2.class);
			intent4.putExtra("project_status", "donated");
			// level_url is added only when the profile has one, so the next screen can tell a
			// missing URL apart from an empty one.
			if (!TextUtils.isEmpty(profile.levelExplainUrl)) {
			    intent4.putExtra("level_url", profile.levelExplainUrl);
			}
			startActivity(intent4);
			break;
		case R.id.rl_list_fav:
			Intent intent5 = new Intent(this, FavProjectActivity.class);
			intent5.putExtra("count", profile.favProjectNum);
			intent5.putExtra("uid", AccountManager.getInstance().getUid());
			startActivity(intent5);
			break;
		case R.id.rl_list_donate:
			Intent intent6 = new Intent(this, FavProjectTabActivity.class);
			intent6.putExtra("donate_project_donated_num", profile.donateProjectNum);
			intent6.putExtra("uid", AccountManager.getInstance().getUid());
			startActivity(intent6);
			break;
		case R.id.rl_list_rank:
		    if (AccountManager.getInstance().isSpecialUser()) {
		        openRegister();
		    }
		    else {
		        Intent intent7 = new Intent(this, RankTabActivity.class);
		        intent7.putExtra("uid", AccountManager.getInstance().getUid());
		        startActivity(intent7);
		    }
			break;
		case R.id.rl_aboutus:
			Intent intent9 = new Intent(this, BannerWebViewActivity.class);
			intent9.putExtra("url_name", "about_url");
			intent9.putExtra("has_share", true);
			startActivity(intent9);
			break;
		case R.id.rl_list_feedback:
		    startActivity(new Intent(this, FeedbackActivity2.class));
			break;
		case R.id.rl_list_more:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		default:
			break;
		}
	}

    /**
     * The order matters: views are bound first, then the header and any cached profile are drawn,
     * and then WeChat is set up. The network refresh itself happens later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_info_page3);
        
        initViews();
        initBottomBar();

        updateQrButton();

		refreshUserHeader();

        // A profile cached by an earlier instance is shown at once, so the counters are not empty
        // while loadProfile is in flight.
        if (ProgramState.infoPanel != null) {
            profile = ProgramState.infoPanel;
            fillProfile();
        }

        initWeixin();
        
        // Opening this tab clears its own module's unread state.
        UnreadManager.getInstance().clearModuleUnread("mytab");
        MainNavigator.userInfoReuseTask = true;

        UpdateChecker.markMorePromptShown();
    }

    /**
     * Pending messages are removed and the handler field is set to null, so late network replies
     * neither post nor touch views. Any DataCache entry still held is released.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        HandlerUtils.removeAllMessages(handler);
        handler = null;

        LoadingDialog.dismissLoading();

        EventBus.getDefault().unregister(this);

        // Only the most recent cache id is released, because dataCacheId holds one id at a time.
        if (dataCacheId != -1) {
            DataCache.getInstance().release(dataCacheId);
        }
    }
    
    /**
     * Receives the WeChat login result on the main thread, keeps it for the bind requests, and
     * starts the binding check.
     */
    public void onEventMainThread(LoginBean event) {
        loginEvent = event;
        checkWechatBinding();
    }

    /**
     * Any pulled message may change the unread state, so the badge is recomputed.
     */
    public void onEventMainThread(PullMessage event) {
        updateRedDot();
    }
	
	/**
	 * The first back press shows a toast; a second press within 3000 ms goes home. Example: a
	 * press at 10000 ms with lastBackPressTime 0 gives 10000 > 3000, so the toast shows; a press
	 * at 11500 gives 1500, so goHome runs; a press at 14000 gives 4000, so the toast shows again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    boolean result = false;
	    
	    // A second back press within 3 seconds leaves the app
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                // lastBackPressTime is updated only when the toast is shown, so the 3000 ms window
                // always counts from the press that showed the toast.
                if (System.currentTimeMillis() - lastBackPressTime > 3000) {
                    ToastUtil.showMessage(R.string.back_exit_toast);
                    lastBackPressTime = System.currentTimeMillis();
                }
                else {
                    MainNavigator.goHome(this);
                }
                result = true;
	    }
	    else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    
		return result;
	}

    /**
     * With 0, 0 the screen switches with no animation when this tab is brought back. Unread counts
     * are fetched again and the badge is redrawn from the current state.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(0, 0);
        UnreadManager.getInstance().fetchUnreadCounts();
        updateRedDot();
    }

    /**
     * Unregistered here to pair with the register call in onResume, so events reach this screen
     * only while it is in the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();
        
        EventBus.getDefault().unregister(this);
    }

    @Override
	protected void onResume() {

		super.onResume();

        // Registration must come before any event can be handled; it is undone in onPause.
        EventBus.getDefault().register(this);
		updateRedDot();
        
        if (MainNavigator.homeExitPending) {
            MainNavigator.openWelcome(this);
        }

		// The profile is reloaded on every resume, so the counters show changes made on other
		// screens; this also replaces any older in-flight request.
		loadProfile(AccountManager.getInstance().getUid());
	}
}
