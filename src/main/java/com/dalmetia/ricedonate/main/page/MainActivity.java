/*
 * Runs the launch splash screen and starts background work before handing off to
 * ProgramMainActivity. onCreate calls initLoading, which reads a stored guide flag: on a first
 * launch, message 98 fades the splash to show login, register and browse buttons. Otherwise a
 * launch image is requested, and message 96 moves on after 1.5 s unless that image has loaded; in
 * that case message 95 shows it with a skip button and message 97 moves on 2.5 s later. All timing
 * runs through LaunchHandler, and initServices starts push registration, step counting, message
 * pulling and unread-count fetching.
 */
package com.dalmetia.ricedonate.main.page;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.fetchrice.step.StepService;
import com.dalmetia.ricedonate.framework.account.AccountChangedEvent;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.storage.PrefsStore;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.login.LoginActivity;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.message.pullmsg.PullService;
import com.dalmetia.ricedonate.message.push.PushRegistrationManager;
import com.dalmetia.ricedonate.program.model.ProgramState;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements	View.OnClickListener {
    /**
     * Time of the back press that last showed the exit toast; 0 before any.
     */
    private long lastBackPressTime = 0L;
    /**
     * When reportStatsIfStale last fetched unread counts; 0 means never.
     */
    private long lastSyncTime = 0L;
    private int pageIndex;
    private PrefsStore prefs;

    /**闪屏动画*/
    private static Long loadingShowDelay = 2500L;   //图片加载好显示后互动跳出
    private static Long splashDelay = 1500L;        //初始互动停留时间
    private static Long loadingDuration = 1000L;    //图片异步加载的时间
    private static Long transitionDelay = 400L;     //互动消失动画时间

    private boolean isFirstStart = true;
    private View loadingLayout;
    private View jumpView;
    private Animation loadingAnim;
    private AsyncImageView loadingImage;
    private ImageView baseImage;
    /**
     * Earliest moment the launch image may be shown, set by initLoading to start time plus
     * loadingDuration.
     */
    private Long loadingDeadline;

    public static boolean created = false;
    /**
     * Set by the browse button; onResume then reruns initLoading, which clears it.
     */
    public static boolean needReload = false;
    /** Set when an account has just signed in, for the first-registration guide. */
    public static boolean firstRegGuide = false;
    /**
     * Once the image has loaded, message 96 no longer hands off, and the 95-then-97 path takes
     * over.
     */
    private boolean loadingDone = false;

    /**
     * onDestroy nulls this field, and onLoadingEnd checks for null before posting.
     */
    private Handler handler = new LaunchHandler(this);

    /**
     * Reports the same page name for every pageIndex.
     */
    private String getPageName(final int index) {
        return "";
    }

    private void initLoading() {
        needReload = false;
        loadingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
        loadingImage = (AsyncImageView)findViewById(R.id.loading_img);
        loadingImage.setOnLoadingListener(new AsyncImageView.LoadingListener() {
            @Override
            public void onLoadingStart() {
            }
            @Override
            public void onLoadingEnd() {
                if (handler != null) {
                    loadingDone = true;
                    // Waits out the rest of the one-second minimum: an image loaded 600 ms after
                    // start is shown 400 ms later, and one loaded at 1300 ms is shown at once.
                    Long delay = loadingDeadline - System.currentTimeMillis();
                    if (delay > 0) {
                        handler.sendMessageDelayed(handler.obtainMessage(95),
                                delay);
                    } else {
                        handler.sendMessage(handler.obtainMessage(95));
                    }
                }
            }
        });

        jumpView = findViewById(R.id.jump_img);
        jumpView.setOnClickListener(this);
        baseImage	= (ImageView) findViewById(R.id.base_img);

        loadingDeadline	= System.currentTimeMillis() + loadingDuration;
        findViewById(R.id.rl_loading2).setVisibility(View.VISIBLE);
        PrefsStore prefs = new PrefsStore(this);
        // An empty guide_already marks a first launch; this read must come before initServices
        // below, which writes the flag. Message 98 fires at 1500 - 400 = 1100 ms.
        if (TextUtils.isEmpty(prefs.getString("guide_already"))) {
            handler.sendMessageDelayed(handler.obtainMessage(98),
                    splashDelay - transitionDelay);
        } else {
            // Returning users get the image request plus the 1500 ms fallback, message 96.
            loadLaunchImage();
            handler.sendMessageDelayed(handler.obtainMessage(96),
                    splashDelay);
        }

        initServices();
    }
    private class LaunchHandler extends Handler {
        /**
         * The activity is held weakly, so a message that is still queued acts on nothing once the
         * activity has been collected.
         */
        private WeakReference<MainActivity> activityRef;
        LaunchHandler(MainActivity context) {
            activityRef = new WeakReference<MainActivity>(context);
        }
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                switch(msg.what) {
                    case 95:
                        activity.loadingImage.setVisibility(View.VISIBLE);
                        activity.jumpView.setVisibility(View.VISIBLE);
                        activity.loadingImage.startAnimation(activity.loadingAnim);
                        // A shown launch image stays for 2500 ms before the hand-off unless the
                        // skip button is pressed.
                        activity.handler.sendMessageDelayed(
                                activity.handler.obtainMessage(97), loadingShowDelay);
                        break;

                    case 98:
                        MainActivity.this.dismissLoading();
                        break;

                    case 97:
                        // isFinishing stops a second start of ProgramMainActivity, for example
                        // when the skip button already posted 97.
                        if (!activity.isFinishing()) {
                            activity.startActivity(new Intent(activity, ProgramMainActivity.class));
                            activity.finish();
                        }
                        break;
                    case 96:
                        // Hands off only if the image has not loaded; otherwise the 95-then-97
                        // path owns the hand-off.
                        if (!activity.isFinishing() && !activity.loadingDone) {
                            activity.startActivity(new Intent(activity, ProgramMainActivity.class));
                            activity.finish();
                        }
                        break;
                }
            }
        }
    }
    /**
     * Fades out the splash layer and hides it when the animation ends, then wires the buttons
     * beneath it: login and register open on top, while browse opens ProgramMainActivity, sets
     * needReload and finishes.
     */
    private void dismissLoading() {
        loadingLayout = findViewById(R.id.rl_loading2);
        Animation dismissAnim = AnimationUtils
                .loadAnimation(this, R.anim.loading_dismiss_anim);
        dismissAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingLayout.setVisibility(View.GONE);
            }
        });
        loadingLayout.startAnimation(dismissAnim);

        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.tv_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.rl_looklook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ProgramMainActivity.class));
                needReload = true;
                finish();
            }
        });
    }

    private void initServices()
    {
        PushRegistrationManager.getInstance().registerAllPushes();

        StepCounter2.getInstance().start(getApplicationContext());

        EventBus.getDefault().register(this);

        startPullService();

        // StepService is started here only while ProgramState.loaded is false; markGuideShown just
        // below then sets loaded to false.
        if (!ProgramState.loaded) {
            startService(new Intent(MainActivity.this, StepService.class));
        }

        prefs = new PrefsStore(MainActivity.this);
        // This write to guide_already comes after initLoading has already read it for the current
        // launch.
        markGuideShown();

        StepCounter2.getInstance().requestSync(null);

        //fetch unread cnts
        UnreadManager.getInstance().fetchUnreadCounts();


        reportStatsOnStart();
    }

    private void reportStatsOnStart() {
        reportStatsIfStale();
    }

    private void reportStatsIfStale() {
        // Refetches only if no fetch has happened yet or the last one is older than 300 * 1000 ms
        // (five minutes); a call two minutes after a fetch does nothing.
        if ( lastSyncTime == 0 || System.currentTimeMillis() - lastSyncTime > 300*1000 ) {
            UnreadManager.getInstance().fetchUnreadCounts();
            lastSyncTime = System.currentTimeMillis();
        }
    }

    private void startPullService() {
        // A failure here is only logged, so startup goes on without pulling.
        try {
            Intent i = new Intent(this, PullService.class);
            i.putExtra("notify", true);
            i.putExtra("notify_module", -1);
            startService(i);

            PullAlarmScheduler.scheduleAllPulls(this);
        }catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
    }

    private void markGuideShown() {
        prefs.putString("guide_already", "1");
        // Clearing loaded lets onClick handle every view again.
        ProgramState.loaded = false;
    }

    private void loadLaunchImage() {
        // init screen width and height
        int screenWidth = 0;
        int screenHeight = 0;
        DisplayMetrics screenMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
        screenWidth = screenMetrics.widthPixels;
        screenHeight = screenMetrics.heightPixels;

        String uid = AccountManager.getInstance().getUid();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("width", "" + screenWidth);
        params.put("height", "" + screenHeight);

        // Sends the uid and the screen size in pixels; on success, with error 0 and a
        // data.img_url, the URL goes to loadingImage. Once its loading-end callback fires, message
        // 95 shows the image. On failure no image is set, and the 96 fallback moves on.
        ApiClient.getInstance().sendRequest(1612, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int error	= response.getInt("error");
                    if (error == 0 && response.getJSONObject("data").has("img_url")) {
                        loadingImage.setImageUrl(response.getJSONObject("data").getString("img_url"));
                    }
                }
                catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // While ProgramState.loaded is true, only the guide confirm, donate and guide close views
        // get through; every other click is ignored.
        if (ProgramState.loaded &&
                (view.getId() != R.id.tv_guide_certain 
                && view.getId() != R.id.iv_donate_btn 
                && view.getId() != R.id.iv_guide_close)) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_remind: {
                Intent intent = new Intent(MainActivity.this, DynamicActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.jump_img:
                // The skip button hands off to ProgramMainActivity at once.
                handler.sendMessageDelayed(handler.obtainMessage(97), 0);
                break;
            case R.id.tv_guide_certain:
            case R.id.iv_guide_close:
                markGuideShown();
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        setContentView(R.layout.main);

        StatService.onEvent(this, "activity_main", "MainActivity");

        initLoading();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        try {
            // Step state is saved before StepService is started; a failing save is only logged.
            StepCounter2.getInstance().save();
        } catch (java.lang.Exception e) {
            DebugLog.logError(e.getMessage());
        }

        startService(new Intent(MainActivity.this, StepService.class));

        // Drops the pending reveal and fallback messages, then nulls the handler so the image
        // callback stops posting.
        if (handler != null) {
            handler.removeMessages(95);
            handler.removeMessages(96);
            handler = null;
        }
    }

    public void onEventMainThread(AccountChangedEvent ev) {
        StepCounter2.getInstance().requestSync(null);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            // Two presses within 3000 ms close the screen: a press at 0 shows the toast, one at
            // 2000 ms finishes, and one at 4000 ms shows the toast again. Back is always consumed
            // here.
            if (System.currentTimeMillis() - lastBackPressTime > 3 * 1000)
            {
                ToastUtil.showMessage(R.string.back_exit_toast);
                lastBackPressTime =	System.currentTimeMillis();
            }
            else
            {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent to the running activity restarts pushes, step counting and pulling without
        // replaying the splash.
        PushRegistrationManager.getInstance().registerAllPushes();

        StepCounter2.getInstance().start(getApplicationContext());

        startPullService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPageEnd(this, getPageName(pageIndex));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // needReload reruns the whole splash and service setup; initLoading clears the flag.
        if (needReload)
        {
            initLoading();
        }

        if (isFirstStart) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When isFirstStart is false, a restart rechecks whether the unread counts are over five
        // minutes old.
        if (!isFirstStart){
            reportStatsOnStart();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }
}
