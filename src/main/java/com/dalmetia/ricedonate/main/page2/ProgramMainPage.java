/*
 * A swipe-to-refresh list of projects fetched by start offset, with an optional barn header, a
 * bottom tab bar, a sliding login mark, a test or production server switch and one-time guide
 * bubbles and dialogs. Data comes from numbered requests sent through RequestManager, each with a
 * callback object built with this activity. Package-level methods such as onListLoadFailed,
 * onDetailRequestFailed, onDetailPartLoaded and the request* methods are not called inside this
 * class. The flags isLoading and isRefreshing gate new list requests, and DetailLoadTracker
 * collects five detail parts before ProgramDetailPage2 opens. A PageHandler created in onCreate
 * carries timed messages and is cleared and nulled in onDestroy, alongside the EventBus
 * unregister.
 */
package com.dalmetia.ricedonate.main.page2;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DateUtils;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.data.DataRefresher;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.LoginPage;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.program.list.ProgramMainListAdapter;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.FooterLoader;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProgramMainPage extends MBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    static long pageSize = 5L;
    MSwipeRefreshLayout refreshLayout;
    ListView listView;
    FooterLoader footer;
    View barnHeader;
    private RelativeLayout barnLayout;
    private LoadingDialog loadingDialog;
    /**
     * Offset sent as "start" on non-reset list requests; reloadData puts it back to 0.
     */
    int listStart = 0;
    int loadCount = 0;
    ProgramMainListAdapter adapter;
    /**
     * Tracks which way the login mark last slid; onClick flips it and picks the slide direction
     * and background from it.
     */
    boolean loginPanelOpen;
    /**
     * Same list object as DonateCache.programList whenever that was non-null in onCreate, so
     * changes show in both.
     */
    List programList;
    /**
     * Created in onCreate and set to null in onDestroy, so nothing may use it after the activity
     * is destroyed.
     */
    Handler handler = null;

    /**
     * Time of the last automatic reload, kept in the "last_refresh_time" prefs so the 10-minute
     * rule in onResume carries across app restarts.
     */
    long lastRefreshMillis = 0;
    SharedPreferences refreshPrefs;

    /**
     * Set just before the detail page opens, so the next onResume skips the automatic reload, the
     * uid check and the donate guide dialog.
     */
    boolean returningFromDetail = false;

    View rootLayout;
    int loginMarkWidth;
    int loginPaddingLeft;
    private View loginRoot;
    View loginMark;

    /**
     * Uid seen at the last full onResume; it is empty until the first resume, and a later change
     * of uid triggers a reload.
     */
    private String cachedUserId = "";


    /**
     * True from onStop until the next onResume; showGuideRice does nothing while it is set.
     */
    boolean stopped = false;
    SharedPreferences defaultPrefs = null;

    /**
     * Creation time; showGuideRice needs at least 10 s to have passed since then.
     */
    long createdMillis = System.currentTimeMillis();

    static String guideRiceKey = "has_show_guide_rice";
    boolean guideShown = false;

    View guideLayout;

    private static String guideMessageKey = "has_show_guide_message";
    private static String showGuideMessageKey = "is_show_guide_message";
    /**
     * Once the message guide has been shown, the guide's OK button collapses it toward the
     * right-hand pivot instead of the left.
     */
    private boolean guideMessageShown = false;
    /**
     * Time of the last network error toast, used to allow at most one toast every 3 s.
     */
    long lastErrorToastMillis = 0L;
    boolean isRefreshing = false;
    /**
     * Stamp handed to ProjectListCallback with each list request; reloadData zeroes it when it
     * interrupts a load, and requestDetailDonors also overwrites it.
     */
    long requestStartTime;
    long commentRequestTime;
    /**
     * Time of the first back press, for the press-twice-to-exit rule.
     */
    private long lastBackPressMillis = 0L;

    /**
     * True while a list request is running; the footer click will not start another while it is
     * set.
     */
    boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.program_list_page2);

        // Restores the last refresh time, so the 10-minute check in onResume counts from the
        // previous run.
        refreshPrefs = getSharedPreferences("last_refresh_time", Context.MODE_PRIVATE);
        lastRefreshMillis = refreshPrefs.getLong("last_refresh_time", 0);


        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText("项目");


        findViewById(R.id.iv_guide_close).setOnClickListener(this);

        refreshLayout = (MSwipeRefreshLayout) findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);

        listView = (ListView) findViewById(R.id.lv_list);

        View footerView = getLayoutInflater().inflate(R.layout.program_list_footer, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A footer tap asks for the next page only when neither a refresh nor a load is
                // already running.
                if (isRefreshing) {
                    return;
                }

                if (!isLoading) {
                    loadProjects(false);
                }
            }
        });

        listView.addFooterView(footerView);

        footer = new FooterLoader(footerView);
        refreshLayout.setOnTouchListener(new RefreshTouchListener());

        barnHeader = getLayoutInflater().inflate(R.layout.barn, null);
        barnLayout = (RelativeLayout) barnHeader.findViewById(R.id.rl_barn);
        barnLayout.setOnClickListener(this);
        barnHeader.findViewById(R.id.tv_barn_close).setOnClickListener(this);
        // Status 1 shows the header only if the cached text is non-empty, and removing it first
        // keeps it from being added twice; status -1 fetches the barn info from the server; any
        // other value shows no header.
        if (DonateCache.barnStatus == 1) {
            listView.removeHeaderView(barnHeader);
            if (!TextUtils.isEmpty(DonateCache.barnText)) {
                listView.addHeaderView(barnHeader);
                ((TextView)barnHeader.findViewById(R.id.tv_barn1)).setText(DonateCache.barnText);
            }
        } else if (DonateCache.barnStatus == -1) {
            fetchBarnInfo();
        }

        adapter = new ProgramMainListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new ListScrollListener(this));

        findViewById(R.id.tv_guide_ok).setOnClickListener(this);

        updateMessageRedDot();

        TextView changeView = (TextView)findViewById(R.id.change);
        changeView.setOnClickListener(this);

        // The button label shows the server the app would switch to; the flag counts as true when
        // it was never stored.
        final boolean isTest = DonateApplication.a().getApplicationContext().getSharedPreferences("change_is_test", MODE_PRIVATE).getBoolean("change_is_test", true);

        if (isTest) {
            changeView.setText("切换正式服");
        } else {
            changeView.setText("切换测试服");
        }

        handler = new PageHandler(this, this);

        adapter.setHandler(handler);

        programList = DonateCache.programList;

        // isLoading starts true, and only the cached-data branch below clears it before any
        // request.
        isRefreshing = false;
        isLoading = true;

        EventBus.getDefault().register(this);

        // If there is no cached list or no banners, the first page is requested and a blocking
        // loading dialog is shown; otherwise the cached list is shown at once.
        if (programList == null || programList.size() == 0 || DonateCache.bannerList.size() == 0) {
            if (programList == null) {
                programList = new ArrayList<>();
            }

            // loadProjects shows the footer, but the hide() below wins, so only the dialog is
            // visible while the first page loads.
            loadProjects(false);
            // Dismissing first nulls the dialog, so showLoading builds a fresh one that carries
            // the CancelListener.
            dismissLoading();

            footer.hide();
            showLoading(new CancelListener(this));
        }
        else {
            adapter.setData(programList);
            adapter.notifyDataSetChanged();

            isLoading = false;
            footer.show();
        }

        rootLayout = findViewById(R.id.rl_root);
        loginRoot = findViewById(R.id.rl_login_root);
        loginMark = findViewById(R.id.iv_login_mark);
        loginMark.setOnClickListener(this);

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));

        // Marks the first tab as the current one.
        final ImageView ivBotton1 = (ImageView) findViewById(R.id.btn_1);
        ivBotton1.setImageResource(R.drawable.bottom_bar_program_click);
        ((TextView)findViewById(R.id.tv_1)).setTextColor(getResources().getColor(R.color.orange1));
        findViewById(R.id.rl_btn_2).setOnClickListener(this);
        findViewById(R.id.rl_btn_3).setOnClickListener(this);
        findViewById(R.id.rl_btn_4).setOnClickListener(this);

        new UpdateChecker(this).check(true);
        updateUpdateRedDot();

        DateUtils.mainPageOpened = true;
        FetchRiceCache.mainPageOpened = true;

        guideLayout = findViewById(R.id.ll_guide);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        guideShown = defaultPrefs.getBoolean(guideRiceKey, false);

        // A user who already has rice counts as having seen the rice guide, and this is stored so
        // it persists.
        if (DonateCache.userInfo != null && DonateCache.userInfo.riceCount != 0) {
            guideShown = true;
            defaultPrefs.edit().putBoolean(guideRiceKey, true).commit();
        }

        if (!guideShown) {
            // Posts message 22 after 10 s, which matches the 10000 ms minimum that showGuideRice
            // checks.
            handler.sendMessageDelayed(handler.obtainMessage(22), 1000 * 10);
        }

        Intent extraData = getIntent();
        if(extraData.hasExtra("company_word")){
            String company_word = extraData.getStringExtra("company_word");
            String company_title = extraData.getStringExtra("company_title");
            // The company dialog appears only when the extra holds a non-empty word.
            if(!company_word.equals("")){
                new AlertDialogBuilder(this).setTitle(company_title).setMessage(company_word).
                        setIcon(R.drawable.dialog_stick_top).setPositiveButton("知道了", (DialogInterface.OnClickListener) null).create().show();
            }
        }



    }

    /**
     * Reuses one dialog until dismissLoading clears it; a null listener leaves any earlier cancel
     * listener in place on a reused dialog.
     */
    void showLoading(DialogInterface.OnCancelListener listener) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }
        if (listener != null) {
            loadingDialog.setOnCancelListener(listener);
        }
        loadingDialog.show();
    }

    /**
     * isReset true asks for start 0 with the footer shown and its spinner stopped, while false
     * asks for listStart with the spinner running; either way isLoading stays set until a callback
     * or onListLoadFailed clears it.
     */
    private void loadProjects(boolean isReset) {

        isLoading = true;

        footer.show();
        if (!isReset) {
            footer.startLoading(getApplicationContext());
        }
        else {
            footer.stopLoading();
        }

        requestStartTime = System.currentTimeMillis();

        HashMap<String, String> data = new HashMap<String, String>();

        if (isReset) {
            data.put("start", String.valueOf(0));
        }
        else {
            data.put("start", "" + listStart);
        }

        data.put("limit", "0");
        data.put("uid", AccountManager.getInstance().getUid());
        data.put("project_type", "1");
        data.put("proto_ver", "4");

        // Request code 1; the callback gets isReset and this request's start stamp, so it can tell
        // which request a reply belongs to.
        RequestManager.getInstance().sendRequest(1, data, new ProjectListCallback(this, isReset, requestStartTime));
    }


    final void hideGuideLeft() {
        if (guideLayout.getVisibility() == View.VISIBLE) {
            // Shrinks the guide to nothing toward a point 37.5% across and at the bottom edge, and
            // fillAfter keeps it collapsed after the 250 ms run; hideGuideRight differs only in
            // its 62.5% pivot and its listener.
            ScaleAnimation sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.375f, Animation.RELATIVE_TO_SELF, 1F);
            sa.setDuration(250);
            sa.setInterpolator(new AccelerateInterpolator());
            sa.setFillAfter(true);
            sa.setAnimationListener(new HideGuideLeftListener(this));

            guideLayout.startAnimation(sa);
        }

    }

    final void showGuideMessage() {

        // Guards against being called before defaultPrefs was set in onCreate.
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }


        // Runs only once, and only after something has set "is_show_guide_message" while
        // "has_show_guide_message" is still unset.
        if (!defaultPrefs.getBoolean(guideMessageKey, false) && defaultPrefs.getBoolean(showGuideMessageKey, false)) {
            // Swaps the arrow images so the bubble points at the third tab rather than the second.
            findViewById(R.id.iv_guide_down_arc3).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_guide_down_arc2).setVisibility(View.INVISIBLE);

            ((TextView)(findViewById(R.id.tv_guide_content))).setText("这里会有你已捐赠的项目的最新动态，记得常来看看");

            ScaleAnimation sa = new ScaleAnimation(0, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF, 0.625f, Animation.RELATIVE_TO_SELF, 1F);
            sa.setDuration(250);
            sa.setInterpolator(new AccelerateInterpolator());
            sa.setAnimationListener(new ShowGuideListener(this));

            guideLayout.startAnimation(sa);

            // From now on the OK button uses hideGuideRight, whose pivot matches this bubble.
            guideMessageShown = true;

            // The flag is stored as soon as the animation starts, so an interrupted animation
            // never shows the guide again.
            defaultPrefs.edit().putBoolean(guideMessageKey, true).commit();
        }

    }

    final void hideGuideRight() {
        if (guideLayout.getVisibility() == View.VISIBLE) {
            ScaleAnimation sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.625f, Animation.RELATIVE_TO_SELF, 1F);
            sa.setDuration(250);
            sa.setInterpolator(new AccelerateInterpolator());
            sa.setFillAfter(true);
            sa.setAnimationListener(new HideGuideRightListener(this));

            guideLayout.startAnimation(sa);
        }
    }

    private void updateMessageRedDot() {
        if (DataRefresher.getInstance().hasNewMessage()) {
            // INVISIBLE rather than GONE keeps the tab layout from shifting when the dot toggles.
            findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
        }
    }

    private void updateUpdateRedDot() {
        if (UpdateChecker.hasNewVersion()) {
            findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Turns off the transition animation when the page is brought back with a new intent, then
        // refreshes both red dots.
        overridePendingTransition(0, 0);

        updateMessageRedDot();
        updateUpdateRedDot();
    }



    final void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Nulling the field makes the next showLoading build a new dialog.
            loadingDialog = null;
        }
    }

    @Override
    public void onRefresh() {
        reloadData();

    }

    private void fetchBarnInfo() {

        HashMap<String, String> data = new HashMap<String, String>();

        data.put("uid", AccountManager.getInstance().getUid());

        RequestManager.getInstance().sendRequest(310, data, new BarnInfoCallback(this));

    }

    private void reloadData() {

        // A load already in progress has its start stamp zeroed and its spinner stopped before the
        // reset request goes out.
        if (isLoading) {
            requestStartTime = 0;
            footer.stopLoading();
        }

        isRefreshing = false;

        // The reset request always sends start 0, so setting listStart afterward does not change
        // that request.
        loadProjects(true);

        listStart = 0;

        fetchBarnInfo();

        // Scrolls to the first list item below any header views.
        listView.setSelectionAfterHeaderView();
    }

    void onDetailRequestFailed() {
        dismissLoading();
        // Throttles the toast: failures at 0 s, 2 s and 4 s show toasts at 0 s and 4 s only, since
        // 2000 ms is not over 3000 ms.
        if (System.currentTimeMillis() - lastErrorToastMillis > 3000L) {
            ToastHelper.showMessage(this, "网络请求错误", false);
            lastErrorToastMillis = System.currentTimeMillis();
        }
        // Clears the parts already collected, so the next attempt starts from nothing.
        DetailLoadTracker.reset();
    }

    static String buildRiceOverflowText(int limit, int remainingSeconds) {
        // The whole number of days is remainingSeconds / 86400, truncated; 0 gives 一, 1 gives 二, 2
        // gives 三 and every other value, such as 300000 s giving 3, falls back to 一.
        String three = remainingSeconds / 86400 == 2 ? "三" : "一";
        String two = remainingSeconds / 86400 == 1 ? "二" : three;
        return "你的存米已经已超过上限 " + limit
                + " 了，快去捐给喜欢的项目吧！还有"
                + (remainingSeconds / 86400 == 0 ? "一" : two)
                + "天多余的大米就会被转入米仓啦！";
    }

    void requestComments(int projectId) {
        commentRequestTime = System.currentTimeMillis();
        // A local copy of the stamp goes to the callback, because commentRequestTime is
        // overwritten by any later request.
        long requestTime = commentRequestTime;
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("project_id", String.valueOf(projectId));
        // The uid is sent only for a logged-in account.
        if (AccountManager.getInstance().isLoggedIn()) {
            data.put("uid", AccountManager.getInstance().getUid());
        }
        // the last comment time is stored per project
        refreshPrefs = getSharedPreferences("last_comment_time_" + projectId, MODE_PRIVATE);
        // The refreshPrefs field now points at the per-project file; onResume reopens
        // "last_refresh_time" before writing to it. When nothing is stored, "0" is sent.
        String lastCommentTime = String.valueOf(refreshPrefs.getLong("last_comment_time", 0L));
        data.put("last_comment_time", lastCommentTime);
        RequestManager.getInstance().sendRequest(2, data, new CommentsCallback(this, requestTime));
    }

    void requestToggle(int projectId, int state, int position) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("project_id", String.valueOf(projectId));
        data.put("uid", AccountManager.getInstance().getUid());
        // State 0 sends request 9 and any other state sends request 10; the callback gets both the
        // list position and the state.
        int requestCode = state == 0 ? 9 : 10;
        RequestManager.getInstance().sendRequest(requestCode, data, new ToggleCallback(this, position, state));
    }

    void onListLoadFailed() {
        dismissLoading();
        // Clearing isLoading lets a footer tap retry, while the footer shows its error state and
        // the swipe spinner stops.
        isLoading = false;
        footer.showError();
        footer.stopLoading();
        refreshLayout.setRefreshing(false);
    }

    void requestDetailRecords(int projectId) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("uid", AccountManager.getInstance().getUid());
        data.put("start", String.valueOf(0));
        data.put("limit", String.valueOf(20));
        data.put("project_id", String.valueOf(projectId));
        data.put("proto_ver", "3");
        RequestManager.getInstance().sendRequest(3, data, new DetailRecordsCallback(this));
    }

    void requestDetailNews(int projectId) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("uid", AccountManager.getInstance().getUid());
        data.put("start", String.valueOf(0));
        data.put("limit", String.valueOf(20));
        data.put("project_id", String.valueOf(projectId));
        RequestManager.getInstance().sendRequest(116, data, new DetailNewsCallback(this));
    }

    void requestDetailInfo(int projectId) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("uid", AccountManager.getInstance().getUid());
        data.put("project_id", String.valueOf(projectId));
        RequestManager.getInstance().sendRequest(1017, data, new DetailInfoCallback(this));
    }

    void requestDetailDonors(int projectId) {
        // Writes the same requestStartTime field that loadProjects stamps list requests with.
        requestStartTime = System.currentTimeMillis();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("start", String.valueOf(0));
        data.put("uid", AccountManager.getInstance().getUid());
        data.put("limit", String.valueOf(5));
        data.put("project_id", String.valueOf(projectId));
        RequestManager.getInstance().sendRequest(7, data, new DetailDonorsCallback(this));
    }

    // opens the detail page once every part of it has been loaded
    void onDetailPartLoaded(int part) {
        // Part numbers outside 0 to 4 mark nothing but still run the completeness check below.
        switch (part) {
            case 0:
                DetailLoadTracker.firstPartLoaded = true;
                break;
            case 1:
                DetailLoadTracker.secondPartLoaded = true;
                break;
            case 2:
                DetailLoadTracker.thirdPartLoaded = true;
                break;
            case 3:
                DetailLoadTracker.fourthPartLoaded = true;
                break;
            case 4:
                DetailLoadTracker.fifthPartLoaded = true;
                break;
            default:
                break;
        }
        if (DetailLoadTracker.isAllLoaded()) {
            // The tracker is reset before the page opens, so the next detail open starts clean.
            DetailLoadTracker.reset();
            dismissLoading();
            Intent intent = new Intent(this, ProgramDetailPage2.class);
            // Set before startActivity so the onResume on return skips the automatic reload.
            returningFromDetail = true;
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    void showGuideRice() {
        // Rereads the stored flag each time, since showing the guide once stores it.
        guideShown = defaultPrefs.getBoolean(guideRiceKey, false);
        // All three must hold: the guide is not yet shown, at least 10 s have passed since
        // creation (a call 9 s in does nothing) and the page is not stopped.
        if (!guideShown && System.currentTimeMillis() - createdMillis >= 10000L && !stopped) {
            findViewById(R.id.tv_guide_ok).setOnClickListener(this);
            ((TextView) findViewById(R.id.tv_guide_content)).setText("点击去赚米，把它捐给你喜欢的项目");
            ScaleAnimation sa = new ScaleAnimation(0, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF, 0.375f, Animation.RELATIVE_TO_SELF, 1F);
            sa.setDuration(250);
            sa.setInterpolator(new AccelerateInterpolator());
            sa.setAnimationListener(new ShowGuideRiceListener(this));
            guideLayout.startAnimation(sa);
            defaultPrefs.edit().putBoolean(guideRiceKey, true).commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_guide_ok: {
                // Collapses toward whichever pivot the current bubble was opened from.
                if (guideMessageShown) {
                    hideGuideRight();
                } else {
                    hideGuideLeft();
                }
            }
            break;

            case R.id.rl_barn: {
                Intent intent = new Intent(this, FaqWebViewActivity.class);
                // The barn page URL comes from stored prefs and is empty when none is stored.
                String url = DonateApplication.a().getSharedPreferences("rice_donate_pref", Context.MODE_PRIVATE).getString("rice_barn_url", "");
                intent.putExtra("web_url", url);
                intent.putExtra("jump_back_name", "米仓");
                intent.putExtra("is_need_token", true);
                intent.putExtra("is_no_commit", true);
                startActivity(intent);
            }
            break;

            case R.id.tv_barn_close: {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("uid", AccountManager.getInstance().getUid());
                // Request 311 with the uid; the BarnCloseCallback handles the reply.
                RequestManager.getInstance().sendRequest(311, data, new BarnCloseCallback(this));
            }
            break;

            case R.id.rl_btn_1:
            case R.id.rl_btn_2:
            case R.id.rl_btn_3:
            case R.id.rl_btn_4:

                FetchRiceCache.switchTab(this, v.getId());

                break;

            case R.id.rl_login_root: {

                loginPanelOpen = true;

                // Clears the dim background and stops the root from taking taps while the mark
                // slides left by 75% of its own width over 300 ms.
                loginRoot.setBackgroundColor(Color.parseColor("#00000000"));
                loginRoot.setOnClickListener(null);
                loginRoot.setClickable(false);

                Animation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0.75f, TranslateAnimation.RELATIVE_TO_SELF,
                        0, TranslateAnimation.RELATIVE_TO_SELF, 0);

                ta.setDuration(300);
                ta.setAnimationListener(new LoginSlideListener(this));

                loginMark.startAnimation(ta);

            }
            break;

            case R.id.iv_login_mark: {
                if (loginPanelOpen) {

                    loginPanelOpen = false;

                    // #8A000000 is black at alpha 0x8A (138 of 255); setOnClickListener also makes
                    // the root clickable again.
                    loginRoot.setBackgroundColor(Color.parseColor("#8A000000"));
                    loginRoot.setOnClickListener(this);

                    loginMark.setPadding(0, 0, 0, 0);

                    Animation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -0.75f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);

                    ta.setDuration(300);

                    loginMark.startAnimation(ta);


                } else {

                    loginPanelOpen = true;

                    loginRoot.setBackgroundColor(Color.parseColor("#00000000"));
                    loginRoot.setOnClickListener(null);
                    loginRoot.setClickable(false);

                    // Restores the left padding that the open branch above cleared, before opening
                    // the login page.
                    loginMark.setPadding(loginPaddingLeft, 0, 0, 0);


                    ToastHelper.showMessage(this, "登录注册", false);

                    Intent intent = new Intent(this, LoginPage.class);
                    startActivity(intent);

                }

            }
            break;


            case R.id.change: {
                // Reads the flag at click time, and the dialog offers the opposite server.
                final boolean isTemp = DonateApplication.a().getApplicationContext().getSharedPreferences("change_is_test", MODE_PRIVATE).getBoolean("change_is_test", true);

                String change = isTemp ? "正式" : "测试";

                new AlertDialogBuilder(this).setTitle("换服").setMessage("是否要切换为" + change + "服").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        boolean nowTest = !isTemp;

                        // commit() writes the flipped flag to disk synchronously, before exitApp
                        // runs.
                        DonateApplication.a().getApplicationContext().getSharedPreferences("change_is_test", MODE_PRIVATE).edit().putBoolean("change_is_test", nowTest).commit();

                        FetchRiceCache.exitApp(ProgramMainPage.this);
                    }

                }).create().show();
            }

            break;

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the back key: a first press shows a toast, and a second press within 3 s exits,
        // so presses at 0 s and 2 s exit while a press at 4 s only shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (System.currentTimeMillis() - lastBackPressMillis > 3000) {
                ToastHelper.showToast(getApplicationContext(), R.string.back_exit_toast);
                lastBackPressMillis = System.currentTimeMillis();

            } else {
                FetchRiceCache.exitApp(this);

            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        adapter.release();

        // Drops every listed pending message code before the handler is nulled, so none runs
        // against a destroyed page.
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(9);

        handler.removeMessages(14);
        handler.removeMessages(15);
        handler.removeMessages(16);
        handler.removeMessages(17);
        handler.removeMessages(19);

        handler.removeMessages(20);
        handler.removeMessages(100);
        handler.removeMessages(101);

        handler.removeMessages(21);
        handler.removeMessages(22);
        handler.removeMessages(23);
        handler.removeMessages(24);
        handler.removeMessages(25);

        handler.removeMessages(26);
        handler.removeMessages(27);
        handler.removeMessages(28);

        handler = null;

        // Closes the dialog so it does not outlive the activity.
        dismissLoading();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters on every pause; onResume registers again.
        EventBus.getDefault().unregister(this);

        if (guideLayout.getVisibility() == View.VISIBLE) {
            guideLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate already registered before the first onResume, and greenrobot EventBus rejects a
        // second register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        updateMessageRedDot();

        if (FetchRiceCache.hasPendingTask) {
            FetchRiceCache.runPendingTask(this);
        }

        if (DonateCache.barnStatus == -1) {
            fetchBarnInfo();
        }

        stopped = false;

        // Message 22 is posted at once on each resume while the rice guide has not been seen.
        if (!guideShown) {
            handler.obtainMessage(22).sendToTarget();
        }

        showGuideMessage();
        adapter.notifyDataSetChanged();

        if (returningFromDetail) {
            returningFromDetail = false;

        } else {
            // Auto-reloads once more than 10 minutes (600000 ms) have passed since the last one: a
            // last refresh at 12:00 means a resume at 12:09 does nothing and one at 12:11 reloads
            // and stores the new time.
            if (System.currentTimeMillis() - lastRefreshMillis > 1000 * 60 * 10) {
                lastRefreshMillis = System.currentTimeMillis();

                refreshPrefs = getSharedPreferences("last_refresh_time", MODE_PRIVATE);
                refreshPrefs.edit().putLong("last_refresh_time", lastRefreshMillis).commit();
                reloadData();
            }

            // The first resume only records the uid; a different uid later, after a login or
            // logout, reloads the list.
            if (cachedUserId.equals("")) {
                cachedUserId = AccountManager.getInstance().getUid();
            } else if (!cachedUserId.equals(AccountManager.getInstance().getUid())) {
                cachedUserId = AccountManager.getInstance().getUid();
                reloadData();
            }

            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            if (!defaultPrefs.getBoolean("is_show_guide_donate", false)) {

                // Once the message guide has been shown, the donate guide is marked done without a
                // dialog; otherwise the dialog shows once, when "should_show_guide_donate" has
                // been set.
                if (defaultPrefs.getBoolean(guideMessageKey, false)) {
                    defaultPrefs.edit().putBoolean("is_show_guide_donate", true).commit();

                } else if (defaultPrefs.getBoolean("should_show_guide_donate", false)) {
                    new AlertDialogBuilder(this).setTitle("完成第一次捐米").setMessage("你的米粒已经超过 100 啦，快去选一个你喜欢的项目，支持它一下！").setIcon(R.drawable.dialog_donate_guide).setPositiveButton("好的", (DialogInterface.OnClickListener) null).create().show();

                    defaultPrefs.edit().putBoolean("is_show_guide_donate", true).commit();
                }

            }

            updateUpdateRedDot();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        stopped = true;
    }

    /**
     * greenrobot EventBus delivers onEventMainThread on the main thread, so the view can be
     * touched directly.
     */
    public void onEventMainThread(PullMessageEvent event) {
        updateMessageRedDot();
    }


}
