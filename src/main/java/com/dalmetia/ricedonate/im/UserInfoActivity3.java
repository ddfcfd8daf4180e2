/*
 * Runs the "me" tab screen: a guest or logged-in header, a cached profile shown at once, and a
 * fresh profile request every time the screen resumes. onCreate looks up the views and sets click
 * handlers. If ProgramData already holds a profile, onCreate fills the views through bindUserInfo,
 * which writes the profile back to ProgramData.userProfile for the next instance. onResume sends a
 * request whose listener gets this activity and a request stamp. onClick routes taps to other
 * screens and sends guests to registration. Lifecycle callbacks and EventBus events keep the third
 * tab's red dot current.
 */
package com.dalmetia.ricedonate.im;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.feedback.FeedbackActivity2;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceModel;
import com.dalmetia.ricedonate.fetchrice.ricepartner.InvitePartnerActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.storage.cache.DataCacheManager;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.SelfPhotoImageView;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.im.model.UserInfo;
import com.dalmetia.ricedonate.im.model.UserProfile;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.more.page.MoreActivity;
import com.dalmetia.ricedonate.notice.Analytics;
import com.dalmetia.ricedonate.other.qrcode.CaptureActivity;
import com.dalmetia.ricedonate.other.rank.RankTabActivity;
import com.dalmetia.ricedonate.program.model.ProgramData;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.HashMap;

/**
 * Acts as the click listener for every view it registers, and onClick tells them apart by view id.
 */
public class UserInfoActivity3 extends Activity implements View.OnClickListener {

    /**
     * onDestroy removes any pending messages with what codes 1 to 6 and 9 from this handler.
     */
    Handler handler = new UserInfoHandler(this, this);

    /**
     * Called from onCreate, onResume, onNewIntent and on each PullMessageEvent, so the dot follows
     * the unread-notice state; INVISIBLE rather than GONE keeps the dot's space in the tab layout.
     */
    private void refreshRedDot() {
        Analytics.getInstance();
        if (Analytics.hasUnreadNotice()) {
            findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
        }
    }

    private View selfLayout;
    private View guestLayout;
    TextView loginButton;
    private AsyncImageView avatarView;
    private TextView nicknameView;
    private TextView levelView;

    /**
     * Profile currently on screen, taken from ProgramData.userProfile in onCreate; the follow,
     * fans, favourites and donations taps read its fields, so they rely on a profile having been
     * bound.
     */
    UserProfile userInfo;
    UserInfo extraInfo;
    /**
     * Stamp of the newest profile request, rewritten in onResume and on header taps; each request
     * also hands its own copy to its listener.
     */
    long lastRequestTime;

    /**
     * Opens registration without a transition animation; used by the login taps and when a guest
     * taps invites or ranks.
     */
    private void openRegister() {
        Intent i = new Intent(this, RegisterActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(i);
    }

    /**
     * Copies userInfo into the views and into AccountManager; it reads avatarView, nicknameView
     * and levelView, so it can only run after onCreate has looked them up.
     */
    final void bindUserInfo() {
        ImageButton btn_share = (ImageButton) findViewById(R.id.btn_share2);
        // Publishing the profile through ProgramData lets a later onCreate show it before its own
        // request returns.
        ProgramData.userProfile = userInfo;

        Analytics.getInstance();
        if (Analytics.hasNewFlag("friend")) {
            ((LinearLayout) null).setVisibility(View.VISIBLE);
        }

        // URLs of 10 characters or fewer count as no avatar: a 5-character value sends null to the
        // image view, while a full http URL is loaded.
        if (AccountManager.getInstance().getAvatarUrl().length() > 10) {
            avatarView.setImageUrl(AccountManager.getInstance().getAvatarUrl());
        } else {
            avatarView.setImageUrl(null);
        }

        avatarView.setOnClickListener(this);
        // The nickname is pushed into AccountManager first and then read back, so the header shows
        // the account's stored nickname.
        AccountManager.getInstance().updateProfile(userInfo.nickname);
        nicknameView.setText(AccountManager.getInstance().getNickname());
        AccountManager.getInstance().updateProfile(userInfo.level);
        levelView.setText("Lv." + userInfo.level);
        // The counters set below are built by string concatenation, so a numeric count is shown as
        // text rather than taken by the int resource-id overload of setText.
        btn_share.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tv_num_list_invate)).setText("+" + userInfo.inviteRice + " 粒米");
        ((TextView) findViewById(R.id.tv_num_list_frag)).setText("当前 " + userInfo.currentRice + " 粒米");

        ((TextView) findViewById(R.id.tv_follow)).setText("" + userInfo.followCount);
        ((TextView) findViewById(R.id.tv_fans)).setText("" + userInfo.fansCount);
        ((TextView) findViewById(R.id.tv_partner)).setText("" + userInfo.partnerCount);

        ((TextView) findViewById(R.id.tv_num_list_message)).setText(userInfo.messageCount + "");
        ((TextView) findViewById(R.id.tv_num_list_rice)).setText("" + userInfo.riceCount);
        ((TextView) findViewById(R.id.tv_num_list_fav)).setText("" + userInfo.favCount);
        ((TextView) findViewById(R.id.tv_num_list_donate)).setText("" + userInfo.donatedCount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is handled, whatever the request code; the one request started here is
        // the QR scan with code 0, and its "result" extra is opened as a web page with the token
        // flag set.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle bundle = intent.getExtras();
                String url = bundle.getString("result");
                Intent in = new Intent(this, FaqWebViewActivity.class);
                in.putExtra("web_url", url);
                in.putExtra("is_need_token", true);
                startActivity(in);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a slide-right exit after the default back handling finishes the activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_btn_1:
            case R.id.rl_btn_2:
            case R.id.rl_btn_3:
            case R.id.rl_btn_4:
                // The first three bottom-bar tabs, and the fourth if it has a listener, are handed
                // to FetchRiceModel with the tapped id.
                FetchRiceModel.onBottomTabClick(this, view.getId());
                break;
            case R.id.ib_qrcode:
                Intent openCameraIntent = new Intent(UserInfoActivity3.this, CaptureActivity.class);
                // The scan result comes back through onActivityResult.
                startActivityForResult(openCameraIntent, 0);
                break;
            case R.id.iv_head:
            case R.id.ll_self:
                String uid = AccountManager.getInstance().getUid();
                // onDestroy also dismisses this dialog, so it cannot outlive the screen.
                LoadingDialog.showLoading(this);
                lastRequestTime = System.currentTimeMillis();
                // Copied into a final local so the listener keeps this request's stamp even after
                // a later request overwrites lastRequestTime.
                final long req = lastRequestTime;
                HashMap<String, Object> params2 = new HashMap<String, Object>();
                params2.put("uid", uid);
                // my_uid is added only for a logged-in account and carries the same uid as the uid
                // entry.
                if (AccountManager.getInstance().isLoggedIn()) {
                    params2.put("my_uid", AccountManager.getInstance().getUid());
                }
                ApiClient.getInstance().request(404, params2, new HomepageResponseListener(this, req));

                break;
            case R.id.iv_guest:
            case R.id.tv_login:

                openRegister();
                break;
            case R.id.ll_tap1:
                // Followers and fans open the same FollowPage; only intent_key_is_show_follow
                // differs, true here and false for ll_tap2.
                Intent i1 = new Intent(this, FollowPage.class);
                i1.putExtra("intent_key_userid", userInfo.userId);
                i1.putExtra("intent_key_is_show_follow", true);
                i1.putExtra("intent_key_is_show_myself", userInfo.isMyself);
                startActivity(i1);
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.ll_tap2:
                Intent i2 = new Intent(this, FollowPage.class);
                i2.putExtra("intent_key_userid", userInfo.userId);
                i2.putExtra("intent_key_is_show_follow", false);
                i2.putExtra("intent_key_is_show_myself", userInfo.isMyself);
                startActivity(i2);
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                Analytics.getInstance();
                // Clearing the friend flag after opening the second list means bindUserInfo no
                // longer finds it set.
                Analytics.clearNewFlag("friend");

                break;
            case R.id.ll_tap3:
                Intent i3 = new Intent(this, DonateParnterActivity.class);
                startActivity(i3);
                break;

            case R.id.rl_list_message:
                Intent i2_ = new Intent(this, MessageTabActivity.class);
                startActivity(i2_);
                break;
            case R.id.rl_list_invate:
                // Guests go to registration instead of the invite screen; the rank list below uses
                // the same check.
                if (AccountManager.getInstance().isGuest()) {
                    openRegister();
                    break;
                }
                Intent i3_ = new Intent(this, InvitePartnerActivity.class);
                startActivity(i3_);
                break;
            case R.id.rl_list_frag:
                Intent riceFragIntent = new Intent(UserInfoActivity3.this, RiceFragActivity.class);
                riceFragIntent.putExtra("project_status", "donated");
                startActivity(riceFragIntent);
                break;
            case R.id.rl_list_fav: {
                Intent favProjectIntent = new Intent(UserInfoActivity3.this, FavProjectActivity.class);
                // The count passed along is the one from the last bound profile, not a fresh
                // value.
                favProjectIntent.putExtra("count", userInfo.favCount);
                favProjectIntent.putExtra("uid", AccountManager.getInstance().getUid());
                UserInfoActivity3.this.startActivity(favProjectIntent);
                break;
            }
            case R.id.rl_list_donate: {
                Intent donateProjectIntent = new Intent(UserInfoActivity3.this, FavProjectTabActivity.class);
                donateProjectIntent.putExtra("donate_project_donated_num", userInfo.donatedCount);
                donateProjectIntent.putExtra("uid", AccountManager.getInstance().getUid());
                UserInfoActivity3.this.startActivity(donateProjectIntent);
                break;
            }
            case R.id.rl_list_rank: {
                if (AccountManager.getInstance().isGuest()) {
                    openRegister();
                    break;
                }
                Intent rankIntent = new Intent(UserInfoActivity3.this, RankTabActivity.class);
                rankIntent.putExtra("uid", AccountManager.getInstance().getUid());
                UserInfoActivity3.this.startActivity(rankIntent);
                break;
            }
            case R.id.rl_list_feedback: {
                Intent feedbackIntent = new Intent(UserInfoActivity3.this, FeedbackActivity2.class);
                UserInfoActivity3.this.startActivity(feedbackIntent);
                break;
            }
            case R.id.rl_list_more: {
                Intent moreIntent = new Intent(UserInfoActivity3.this, MoreActivity.class);
                UserInfoActivity3.this.startActivity(moreIntent);
                break;
            }

            case R.id.tv_level: {
                Intent levelexmplainIntent = new Intent(UserInfoActivity3.this, FaqWebViewActivity.class);
                // Passes a URL name rather than a URL, unlike the QR path, which passes web_url
                // directly.
                levelexmplainIntent.putExtra("url_name", "level_explain_url");
                startActivity(levelexmplainIntent);
                break;
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_page3);
        getIntent();

        ((TextView) findViewById(R.id.title)).setText("我");
        // The back button is hidden; the back key is handled in onKeyDown instead.
        findViewById(R.id.btn_back).setVisibility(View.GONE);

        findViewById(R.id.rl_list_message).setOnClickListener(this);
        findViewById(R.id.rl_list_invate).setOnClickListener(this);
        findViewById(R.id.rl_list_fav).setOnClickListener(this);
        findViewById(R.id.rl_list_donate).setOnClickListener(this);
        findViewById(R.id.rl_list_frag).setOnClickListener(this);
        findViewById(R.id.rl_list_rank).setOnClickListener(this);

        findViewById(R.id.ll_tap1).setOnClickListener(this);
        findViewById(R.id.ll_tap2).setOnClickListener(this);
        findViewById(R.id.ll_tap3).setOnClickListener(this);

        findViewById(R.id.ib_qrcode).setOnClickListener(this);

        findViewById(R.id.rl_list_feedback).setOnClickListener(this);
        findViewById(R.id.rl_list_more).setOnClickListener(this);

        selfLayout = findViewById(R.id.ll_self);
        selfLayout.setOnClickListener(this);

        guestLayout = findViewById(R.id.ll_guest);
        guestLayout.setOnClickListener(this);

        loginButton = (TextView) findViewById(R.id.tv_login);
        loginButton.setOnClickListener(this);

        // The login text gets a touch listener as well as the click listener.
        loginButton.setOnTouchListener(new LoginTouchListener(this));

        avatarView = (AsyncImageView) findViewById(R.id.iv_head);
        ((SelfPhotoImageView) findViewById(R.id.iv_guest)).setImageUrl(AccountManager.getInstance().getAvatarUrl());
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        levelView = (TextView) findViewById(R.id.tv_level);
        levelView.setOnClickListener(this);

        // The update marker shows only when UpdateChecker reports a newer version.
        if (UpdateChecker.hasNewVersion()) {
            findViewById(R.id.tv_update_new).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_update_new).setVisibility(View.GONE);
        }

        refreshRedDot();
        // Tabs 1 to 3 get listeners, and the fourth tab is drawn as selected with its red dot
        // hidden, marking this screen as the current tab.
        findViewById(R.id.rl_btn_1).setOnClickListener(this);
        findViewById(R.id.rl_btn_2).setOnClickListener(this);
        findViewById(R.id.rl_btn_3).setOnClickListener(this);
        ((ImageView) findViewById(R.id.btn_4)).setImageResource(R.drawable.bottom_bar_me_click);
        ((TextView) findViewById(R.id.tv_4)).setTextColor(getResources().getColor(R.color.orange1));
        findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);

        // The QR scan button appears only when the account has QR code info.
        if (AccountManager.getInstance().getQrcodeInfo().equals("")) {
            findViewById(R.id.ib_qrcode).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ib_qrcode).setVisibility(View.VISIBLE);

        }

        // Guests see only the guest header. Logged-in users get the self header, filled at once
        // from AccountManager before any profile arrives.
        if (AccountManager.getInstance().isGuest()) {
            selfLayout.setVisibility(View.GONE);
            guestLayout.setVisibility(View.VISIBLE);

        } else {
            selfLayout.setVisibility(View.VISIBLE);
            guestLayout.setVisibility(View.GONE);
            nicknameView.setText(AccountManager.getInstance().getNickname());
            avatarView.setImageUrl(AccountManager.getInstance().getAvatarUrl());

        }

        // A profile kept from an earlier instance is shown at once; onResume then asks for a fresh
        // one.
        if (ProgramData.userProfile != null) {
            userInfo = ProgramData.userProfile;
            bindUserInfo();
        }

        FetchRiceModel.userPageOpened = true;
        // Registered here and again in onResume only if not yet registered, so a return to the
        // screen never registers twice; onDestroy unregisters.
        EventBus.getDefault().register(this);
        int max_code = DensityUtil.getIntPref("rice_donate", "new_vercode", 0);
        // Stores the larger of the installed version code and new_vercode. With an installed code
        // of 20 and a stored 22, 22 is written; with nothing stored, the default 0 makes it 20.
        DensityUtil.putIntPref("rice_donate", "more_clicked_vercode", Math.max(DensityUtil.getVersionCode(DonateApplication.a()), max_code));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing these message codes means none of them is delivered to the handler after the
        // activity is destroyed.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler.removeMessages(6);
            handler.removeMessages(9);
        }
        LoadingDialog.dismissLoading();
        EventBus.getDefault().unregister(this);

        DataCacheManager.getInstance().reset(0);
    }

    /**
     * EventBus runs methods with this name on the main thread, so it can touch views directly.
     */
    public void onEventMainThread(PullMessageEvent event) {
        refreshRedDot();
    }

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown = false;
        // Only the back key's down event is consumed here; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // a second back press within 3 seconds exits
            if (System.currentTimeMillis() - lastBackPressTime > 3000) {
                // Example: a press at time t shows the toast and stores t; a press at t+2000 ms
                // exits, while one at t+3500 ms shows the toast again and restarts the window.
                DensityUtil.showToast(this.getApplicationContext(), R.string.back_exit_toast);

                lastBackPressTime = System.currentTimeMillis();
            } else {
                FetchRiceModel.exitApp(this);
            }
            onKeyDown = true;
        } else {
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reusing this instance through a new intent happens without animation, and the dot is
        // refreshed because notices may have arrived in between.
        overridePendingTransition(0, 0);
        refreshRedDot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        refreshRedDot();
        // An action queued in FetchRiceModel is run once this screen is in front again.
        if (FetchRiceModel.hasPendingAction) {
            FetchRiceModel.handlePendingAction(this);
        }

        String uid = AccountManager.getInstance().getUid();
        // Each resume stamps a new request, so any request started earlier carries an older stamp
        // than lastRequestTime.
        lastRequestTime = System.currentTimeMillis();
        final long req = lastRequestTime;
        HashMap<String, Object> params1 = new HashMap<String, Object>();
        params1.put("uid", uid);
        if (AccountManager.getInstance().isLoggedIn()) {
            params1.put("my_uid", AccountManager.getInstance().getUid());
        }

        // The listener gets this activity and the stamp captured above, and the request repeats on
        // every resume.
        ApiClient.getInstance().request(36, params1, new UserInfoResponseListener(this, req));
    }
}
