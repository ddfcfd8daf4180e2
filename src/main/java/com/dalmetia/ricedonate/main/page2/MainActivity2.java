/*
 * Splash and entry screen. onCreate applies a custom title when the stored custom-version flag is
 * 1, then initViews shows the loading layer and takes one of two paths: it schedules message 9
 * when no guide has been recorded, or it sends a screen-size request and schedules message 7.
 * initViews also starts push, rice data, the event bus subscription, the pull and step services,
 * and the data refresh. Later steps run through MainHandler messages and callback objects built
 * with this activity; dismissLoading, playFlashAnimation, markLoadingFinished and showLastSentence
 * are package-visible and not called within this class. onClick routes taps by view id, and while
 * the guide is showing it accepts only the guide's own buttons.
 */
package com.dalmetia.ricedonate.main.page2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DateUtils;
import com.dalmetia.ricedonate.app.AppTracker;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.refresh.DataRefresher;
import com.dalmetia.ricedonate.feedback.FeedbackActivity;
import com.dalmetia.ricedonate.fetchrice.coefficient.CoefficientManager;
import com.dalmetia.ricedonate.fetchrice.data.RiceDataManager;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceModel;
import com.dalmetia.ricedonate.fetchrice.page.StepService;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.LoginEvent;
import com.dalmetia.ricedonate.framework.account.LoginPage;
import com.dalmetia.ricedonate.framework.storage.PreferenceStore;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.message.page.MessageActivity;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageManager;
import com.dalmetia.ricedonate.message.pullmsg.PullService;
import com.dalmetia.ricedonate.message.push.PushManager;
import com.dalmetia.ricedonate.more.page.MoreActivity;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.self.page.SelfActivity;
import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class MainActivity2 extends FragmentActivity implements View.OnClickListener {

    /**
     * Time of the latest tap on the me icon; each tap overwrites it.
     */
    long clickTimeMs;
    /**
     * Created lazily by showProgress and set back to null by hideProgress after a dismiss, so the
     * next showProgress builds a fresh dialog.
     */
    private LoadingDialog progressDialog;
    /**
     * Set by the browse entry before it finishes this activity; onResume runs initViews again
     * while it stays true, and onCreate clears it.
     */
    public static boolean needReload = false;

    private PreferenceStore prefs;
    static Long longDelayMs = 2500L;
    /**
     * Used when initViews posts its message: the guide path posts message 9 after 1500 - 400 =
     * 1100 ms, and the other path posts message 7 after 1500 ms.
     */
    private static Long guideDelayMs = 1500L;
    /**
     * Added to the current time in initViews to give deadlineMs, e.g. views set up at time T give
     * a deadline of T + 1000 ms.
     */
    private static Long minSplashMs = 1000L;
    private static Long shortDelayMs = 400L;

    AsyncImageView loadingImage;
    Animation loadingAnim;

    View loadingLayout;

    View jumpView;
    Long deadlineMs;

    /**
     * Set by the login root tap and read by the login mark tap to choose between sliding the panel
     * back and opening the login page.
     */
    private boolean loginPanelShown;
    private long lastRefreshMs;

    /**
     * Time of the last back press that showed the exit toast; starting at zero makes the first
     * press always show the toast.
     */
    private long lastBackPressMs = 0;

    /**
     * Starts true; onCreate requires it for the custom title, and onStart refreshes only when it
     * is false.
     */
    private boolean firstLaunch = true;
    /**
     * Read in onCreate from the customed_ver preferences; the default 0 leaves the title
     * unchanged.
     */
    private int customVersion = 0;

    ImageView baseImage;

    // 以下视图从未赋值
    View loginLayout;
    View loginRoot;
    ImageView flashImage;

    /**
     * Becomes true only through markLoadingFinished.
     */
    boolean loadingFinished = false;

    /**
     * MainHandler receives this activity both as context and as owner; messages 7, 8 and 9 are
     * posted to it, and onDestroy removes 0, 1, 6 and 7 before dropping the reference.
     */
    Handler handler = new MainHandler(this, this);

    public MainActivity2() {
        lastRefreshMs = 0;
    }

    /**
     * Starts PullService with notify true and notify_module -1, then pulls messages once directly;
     * the catch keeps an exception from either step from reaching initViews or onNewIntent.
     */
    private void startPullService() {
        try {

            Intent intent = new Intent(this, PullService.class);
            intent.putExtra("notify", true);
            intent.putExtra("notify_module", -1);
            startService(intent);

            PullMessageManager.pull(this);

        } catch (Exception e) {
        }
    }

    /**
     * Runs from onCreate and again from onResume while needReload is true, rebinding views and
     * restarting services each time. prefs must be assigned before markGuideShown, which writes
     * through it.
     */
    @SuppressWarnings("deprecation")
    private void initViews() {

        // 初始化视图
        loadingAnim = AnimationUtils.loadAnimation(MainActivity2.this, R.anim.loading_anim);
        loadingImage = (AsyncImageView) findViewById(R.id.loading_img);
        loadingImage.setOnLoadingListener(new LoadingListener(this));

        jumpView = findViewById(R.id.jump_img);
        // The jump view is handled by this activity's onClick, which posts message 8.
        jumpView.setOnClickListener(this);

        baseImage = (ImageView) findViewById(R.id.base_img);

        deadlineMs = System.currentTimeMillis() + minSplashMs;
        findViewById(R.id.rl_loading2).setVisibility(View.VISIBLE);

        // An empty guide_already value marks a launch before the guide was recorded;
        // markGuideShown at the end of this method stores 1, so the next launch takes the else
        // branch.
        if (TextUtils.isEmpty(new PreferenceStore(this).getString("guide_already"))) {
            // 指引页
            handler.sendMessageDelayed(handler.obtainMessage(9), (guideDelayMs - shortDelayMs));
        } else {
            // Screen size in pixels from the default display is sent with the uid in request 292,
            // whose reply goes to InitCallback.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            String userId = AccountManager.getInstance().getUid();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", userId);
            params.put("width", width + "");
            params.put("height", height + "");

            RequestManager.getInstance().request(292, params, new InitCallback(this));

            handler.sendMessageDelayed(handler.obtainMessage(7), guideDelayMs);
        }

        PushManager.init();
        PushManager.start();

        RiceDataManager.getInstance().init(getApplicationContext());

        // Bus caches are cleared before registering; registration finds
        // onEventMainThread(LoginEvent) as a subscriber, and onDestroy unregisters.
        EventBus.getDefault();
        EventBus.clearCaches();
        EventBus.getDefault().register(this);

        startPullService();

        // StepService starts here only when no guide is showing; onDestroy starts it
        // unconditionally.
        if (!DonateCache.guideShowing) {
            startService(new Intent(MainActivity2.this, StepService.class));
        }

        // Must be set before markGuideShown below and before any guide button tap reaches onClick.
        prefs = new PreferenceStore(this);

        // 指引
        markGuideShown();

        RiceDataManager.getInstance().refresh();

        // 数据刷新
        DataRefresher.getInstance().refresh();
        refreshIfStale();
    }

    // 淡出加载页，并绑定登录、注册和随便看看的入口
    void dismissLoading() {
        loadingLayout = findViewById(R.id.rl_loading2);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_dismiss_anim);
        animation.setAnimationListener(new LoadingDismissListener(this));
        loadingLayout.startAnimation(animation);
        // The three entry listeners are attached as soon as the fade starts, not when it ends.
        findViewById(R.id.tv_login).setOnClickListener(new MainActivity2$3(this));
        findViewById(R.id.tv_reg).setOnClickListener(new MainActivity2$4(this));
        findViewById(R.id.rl_looklook).setOnClickListener(new MainActivity2$5(this));
    }

    void playFlashAnimation(String text) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.flash_anim);
        animation.setAnimationListener(new FlashAnimationListener(this, text));
        // fillAfter keeps the flash image in the animation's end state; FlashAnimationListener
        // receives the text along with the activity.
        animation.setFillAfter(true);
        flashImage.startAnimation(animation);
    }

    void markLoadingFinished() {
        loadingFinished = true;
    }

    void showLastSentence() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("你刚才捐赠的铅笔，也将在不久后统一寄出！快去");
        // start and end are the builder lengths just before and after the middle phrase, so the
        // 1.4x span covers exactly those four characters; EXCLUSIVE_EXCLUSIVE keeps text inserted
        // at either edge out of the span.
        int start = builder.length();
        builder.append("赚取大米");
        int end = builder.length();
        builder.append("页获得更多大米捐赠吧！");
        // 放大“赚取大米”几个字
        builder.setSpan(new RelativeSizeSpan(1.4f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.tv_last_sentence)).setText(builder);
    }

    /**
     * Refreshes when no refresh has been recorded or more than 5 * 60 * 1000 = 300000 ms have
     * passed; e.g. a call 299 s after the last refresh does nothing, and one at 301 s refreshes
     * and resets the timestamp.
     */
    private void refreshIfStale() {
        if (lastRefreshMs == 0 || System.currentTimeMillis() - lastRefreshMs > 5 * 60 * 1000) {
            DataRefresher.getInstance().refresh();
            lastRefreshMs = System.currentTimeMillis();
        }
    }

    /**
     * Persists guide_already as 1 and clears the shared guide flag, which lifts the tap filter at
     * the top of onClick.
     */
    final void markGuideShown() {
        prefs.putString("guide_already", "1");
        DonateCache.guideShowing = false;
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(this);
        }
        progressDialog.show();
    }

    /**
     * Only dismisses a dialog that is showing; a dialog that exists but is hidden stays referenced
     * and is reused by showProgress.
     */
    final void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * EventBus calls this on the main thread for each LoginEvent while registered; it reloads
     * coefficients, the fetch-rice model and rice data in that order.
     */
    public void onEventMainThread(LoginEvent event) {
        CoefficientManager.getInstance().refresh();
        FetchRiceModel.getInstance().reload();
        RiceDataManager.getInstance().refresh();
    }

    @Override
    public void onClick(final View view) {

        // While the guide is showing, only the guide confirm, donate and guide close taps pass;
        // e.g. a tap on iv_remind is dropped.
        if (DonateCache.guideShowing && view.getId() != R.id.tv_guide_certain && view.getId() != R.id.iv_donate_btn && view.getId() != R.id.iv_guide_close) {
            return;
        }

        switch (view.getId()) {

            case R.id.jump_img:
                // Posted with zero delay, so MainHandler handles it on a later loop pass rather
                // than inside this click.
                handler.sendMessageDelayed(handler.obtainMessage(8), 0);
                break;
            case R.id.iv_login_mark:
                // True after the login root tap slid the panel left by 75% of its width; this
                // branch dims the overlay with 54% black (0x8A of 0xFF), restores its click
                // handling and slides loginRoot back from -75% to 0 over 300 ms.
                if (loginPanelShown) {

                    loginPanelShown = false;
                    loginLayout.setBackgroundColor(Color.parseColor("#8A000000"));
                    loginLayout.setOnClickListener(this);
                    loginLayout.setPadding(0, 0, 0, 0);

                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, -0.75f, Animation.RELATIVE_TO_SELF,
                            0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                            0.0f);
                    animation.setDuration(300);
                    loginRoot.startAnimation(animation);

                } else {

                    // Otherwise the overlay becomes transparent and unclickable, and the login
                    // page opens instead of the panel sliding.
                    loginPanelShown = true;

                    loginLayout.setBackgroundColor(Color.parseColor("#00000000"));
                    loginLayout.setOnClickListener(null);
                    loginLayout.setClickable(false);
                    loginLayout.setPadding(0, 0, 0, 0);

                    ToastHelper.show(this, "登录注册", false);
                    Intent intent = new Intent(this, LoginPage.class);
                    startActivity(intent);
                }
                break;
            case R.id.iv_me:
                // Guests go to the login page; no dialog or request is started for them.
                if (AccountManager.getInstance().isGuest()) {
                    // 未登录
                    startActivity(new Intent(MainActivity2.this, LoginPage.class));
                    break;
                }
                String userId = AccountManager.getInstance().getUid();
                showProgress();
                clickTimeMs = System.currentTimeMillis();
                // The tap time is copied into a final local for MyInfoCallback, so the callback
                // keeps the time of the tap that sent its request even after a later tap
                // overwrites clickTimeMs.
                final long refMsMe = clickTimeMs;

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", userId);
                // my_uid repeats the uid only when logged in; a non-guest who is not logged in
                // sends uid alone.
                if (AccountManager.getInstance().isLoggedIn()) {
                    params.put("my_uid", AccountManager.getInstance().getUid());
                }

                RequestManager.getInstance().request(36, params, new MyInfoCallback(this, refMsMe));

                break;
            case R.id.iv_donate_btn:
                // The donate tap also passes the guide filter; it shows the dialog and sends
                // request 19 with the uid, whose reply goes to DonateCallback.
                showProgress();

                String uid = AccountManager.getInstance().getUid();

                HashMap<String, String> params2 = new HashMap<String, String>();
                params2.put("uid", uid);

                RequestManager.getInstance().request(19, params2, new DonateCallback(this));

                break;
            case R.id.iv_remind:
                startActivity(new Intent(MainActivity2.this, MessageActivity.class));
                break;
            case R.id.rl_login_root:
                // Makes the overlay transparent and slides the login panel from 0 to -75% of its
                // own width over 300 ms; LoginPanelHideListener receives that animation's events.
                loginPanelShown = true;
                loginLayout.setBackgroundColor(Color.parseColor("#00000000"));
                loginLayout.setOnClickListener(null);
                loginLayout.setClickable(false);

                TranslateAnimation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -0.75f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(300);
                animation.setAnimationListener(new LoginPanelHideListener(
                        this));
                loginRoot.startAnimation(animation);
                break;
            case R.id.ll_pop_self:

                startActivity(new Intent(MainActivity2.this, SelfActivity.class));
                break;

            case R.id.ll_pop_feedback:

                startActivity(new Intent(MainActivity2.this, FeedbackActivity.class));
                break;
            case R.id.ll_pop_more:

                startActivity(new Intent(MainActivity2.this, MoreActivity.class));
                break;

            // Either guide button records the guide as shown, so later taps are no longer
            // filtered.
            case R.id.tv_guide_certain:
            case R.id.iv_guide_close:
                markGuideShown();
                break;

            default:
                break;
        }
    }

    /**
     * Reads the custom version before views are built; with value 1 the icon text is replaced.
     * needReload is cleared before initViews so a true left by an earlier instance does not make
     * the first onResume run initViews a second time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // 自定义版本
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        SharedPreferences prefsTemp = DonateApplication.getInstance().getSharedPreferences(
                "customed_ver", Context.MODE_PRIVATE);
        // The key is cv followed by DateUtils.getVersion(), so a flag stored under one version is
        // not read under another; a missing key gives 0.
        customVersion = prefsTemp.getInt("cv" + DateUtils.getVersion(), 0);
        if (customVersion == 1 && firstLaunch) {
            TextView tv = (TextView) findViewById(R.id.icon);
            tv.setText("善粮·重庆");
        }

        boolean isShowLoading = getIntent().getBooleanExtra("is_show_loading", false);

        needReload = false;
        initViews();
    }

    @Override
    protected void onDestroy() {

        // Unregisters from the bus, releases rice data while ignoring any exception, starts
        // StepService regardless of the guide flag, removes pending messages 0, 1, 6 and 7, drops
        // the handler and dismisses a showing dialog.
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        try {
            RiceDataManager.getInstance().release();
        } catch (Exception e) {
        }

        startService(new Intent(MainActivity2.this, StepService.class));
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(6);
        handler.removeMessages(7);
        handler = null;
        hideProgress();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Double-back exit: a press more than 3000 ms after the last toast shows the toast and
        // records the time, and a press within 3000 ms finishes. E.g. presses at 10000 and 11500
        // ms exit, while presses at 10000 and 13500 ms show the toast twice. Back is consumed
        // either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            boolean handled = false;

            if (!handled && System.currentTimeMillis() - lastBackPressMs > 3000) {
                ToastHelper.showShort(getApplicationContext(), R.string.back_exit_toast);
                lastBackPressMs = System.currentTimeMillis();
                handled = true;
            }

            if (!handled) {
                finish();
            }

            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reruns push, rice data and pull setup for an intent delivered to this existing instance,
        // without rebuilding views or registering with the event bus again.
        PushManager.init();
        PushManager.start();

        RiceDataManager.getInstance().init(getApplicationContext());

        startPullService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Ends page tracking under FetchRicePage4's class name, both for StatService and for the
        // AppTracker application.
        StatService.onPageEnd(MainActivity2.this, FetchRicePage4.class.getName());
        ((AppTracker) getApplication()).onPageEnd(FetchRicePage4.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needReload) {
            initViews();
        }

        if (firstLaunch) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a launch after the first refreshes on start, and only when refreshIfStale finds the
        // data stale.
        if (!firstLaunch) {
            refreshIfStale();
        }
    }

}
