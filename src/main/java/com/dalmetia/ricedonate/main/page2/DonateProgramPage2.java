/*
 * Activity that shows the list of donation programs, with an auto-scrolling operations banner and
 * a barn entry as list headers, a load-more footer, a sliding login mark, first-run guide bubbles
 * and red dots on the bottom bar. onCreate builds the list, fills it from ProgramCache or requests
 * the first page, and creates a ProgramHandler that the adapter, the poller and the click
 * listeners post messages to. Static helpers take the page, send ApiClient requests and hand the
 * page to callbacks that report back into it. onDetailPartLoaded collects five detail parts in
 * DetailLoadState before opening ProgramDetailPage2. onResume refreshes everything once ten
 * minutes have passed or the account uid has changed.
 */
package com.dalmetia.ricedonate.main.page2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.ConfigReader;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceManager;
import com.dalmetia.ricedonate.framework.account.Account;
import com.dalmetia.ricedonate.framework.account.LoginPage;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.OnRefreshListener;
import com.dalmetia.ricedonate.framework.widgets.swip.SwipeRefreshLayout;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.program.adapter.OperateBannerAdapter;
import com.dalmetia.ricedonate.program.adapter.ProgramListAdapter;
import com.dalmetia.ricedonate.program.model.LoadMoreFooter;
import com.dalmetia.ricedonate.program.model.OperateItem;
import com.dalmetia.ricedonate.program.model.ProgramCache;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage2;
import com.dalmetia.ricedonate.program.poll.ProgramPoller;
import com.dalmetia.ricedonate.reddot.RedDotManager;
import com.dalmetia.ricedonate.session.AppSession;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

@SuppressLint("NewApi")
public class DonateProgramPage2 extends MBaseActivity implements View.OnClickListener, OnRefreshListener {
    /**
     * Preference keys for the two guide bubbles: the rice guide is marked shown once it has
     * played, and the message guide plays only while isShowGuideMessageKey is true and
     * hasShowGuideMessageKey is still false.
     */
    private static String hasShowGuideRiceKey = "has_show_guide_rice";
    private static String hasShowGuideMessageKey = "has_show_guide_message";
    private static String isShowGuideMessageKey = "is_show_guide_message";
    private ProgramPoller poller;
    View rootView;
    private View loginRootView;
    View loginMarkView;
    ListView listView;
    ProgramListAdapter adapter;
    private RelativeLayout barnLayout;
    View barnView;
    private View operateBannerView;
    RelativeLayout operateBanner;
    ViewPager operatePager;
    private LinearLayout dotLayout;
    /**
     * Pager index of the visible banner page; 1 is the first real item because index 0 holds a
     * copy of the last item.
     */
    private int currentPage = 0;
    private OperatePageChangeListener pageListener;
    private LoadingDialog loadingDialog;
    SwipeRefreshLayout swipeLayout;
    LoadMoreFooter footer;
    /**
     * Raw list that is the same object as ProgramCache.programs when the cache was filled; its
     * size is the start offset for the next page.
     */
    List programList;
    /**
     * The footer tap loads more only while both flags are false; isRefreshing is set when a list
     * request goes out and cleared in onProgramsLoadFailed.
     */
    boolean isLoading = false;
    boolean isRefreshing = false;
    /**
     * Start time of the latest list request, handed to ProgramListCallback together with the
     * request; loadProgramUpdates also overwrites it.
     */
    long lastLoadTime;
    /**
     * Set by each loadComments call, so after two quick calls it holds the later start time while
     * the first CommentsCallback still carries its own.
     */
    long lastCommentTime;
    /**
     * Persisted in the "last_refresh_time" preference file, so the ten-minute refresh rule in
     * onResume also holds across restarts.
     */
    long lastRefreshTime = 0;
    /**
     * 10 * 60 * 1000 = 600,000 ms, i.e. ten minutes between automatic refreshes.
     */
    private long refreshIntervalMs = 10 * 60 * 1000;
    /**
     * Empty until the first onResume stores the uid; a different uid on a later resume triggers
     * refreshAll.
     */
    private String currentUid = "";
    Handler handler = null;
    /**
     * Throttles the detail error toast to at most one per 3 seconds.
     */
    long lastErrorToastTime = 0;
    /**
     * Set just before the detail page opens so the following onResume returns before the refresh
     * and uid checks.
     */
    boolean skipNextResume = false;
    /**
     * Reassigned to different preference files: "last_refresh_time" and the per-project
     * "last_comment_time_<id>" file.
     */
    SharedPreferences refreshPrefs;
    /**
     * One indicator dot per operations item; the first starts with the active drawable.
     */
    ImageView[] dotViews;
    private SharedPreferences prefs;
    View emptyView;
    boolean guideShown = false;
    /**
     * Chooses which hide animation the OK button plays, so the bubble shrinks back to the pivot it
     * grew from.
     */
    private boolean messageGuideShown = false;
    /**
     * Creation time of the page; the rice guide appears only once at least 10 seconds have passed
     * since it.
     */
    private long createdTime = System.currentTimeMillis();
    View guideView;
    View rocketGuideView;

    /**
     * voteRocket appends the current time on every rocket vote it sends.
     */
    List voteTimes = new ArrayList();
    /**
     * Time of the last back press that showed the exit toast; a second press within 3 seconds
     * exits the app.
     */
    private long lastBackPressTime = 0;

    int loginPanelPadding;
    /**
     * True once the root overlay was tapped or LoginPage was opened; the next tap on the mark then
     * slides it back and restores the dark overlay.
     */
    boolean loginPanelOpen;
    int loginPanelMargin;

    /**
     * Failure path for the detail loads: closes the dialog, toasts at most once per 3 seconds and
     * clears every part flag, so parts that arrived in this attempt do not count toward the next
     * one.
     */
    static void onDetailLoadFailed(DonateProgramPage2 page) {
        page.dismissLoading();
        if (System.currentTimeMillis() - page.lastErrorToastTime > 3000) {
            ToastHelper.showToast(page, "网络请求错误", false);
            page.lastErrorToastTime = System.currentTimeMillis();
        }
        DetailLoadState.reset();
    }

    /**
     * Returns null when the item has no image URL; otherwise the page posts message 12 carrying
     * the item to the handler when tapped, and callers drop the nulls.
     */
    private View createOperateView(final OperateItem item) {
        View view = getLayoutInflater().inflate(R.layout.operate_view, operateBanner, false);
        AsyncImageView img = (AsyncImageView) view.findViewById(R.id.av_operate);
        if (!TextUtils.isEmpty(item.imageUrl)) {
            img.setImageUrl(item.imageUrl);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handler.obtainMessage(12, 0, 0, item).sendToTarget();
                }
            });
        } else {
            view = null;
        }

        return view;
    }

    /**
     * Re-reads the stored flag first, so a guide already shown in another session is not replayed;
     * the flag is written as soon as the animation starts, so the guide plays at most once.
     */
    final void showGuideIfNeeded() {
        guideShown = prefs.getBoolean(hasShowGuideRiceKey, false);
        Log.e("yixi", guideShown + ":");

        // For example, a call 8 seconds after creation does nothing, while one at 12 seconds shows
        // the guide if the flag is still false.
        if (!guideShown && System.currentTimeMillis() - createdTime >= 10 * 1000) {
            // 把引导打开
            findViewById(R.id.tv_guide_ok).setOnClickListener(this);
            TextView guideContent = (TextView) findViewById(R.id.tv_guide_content);
            guideContent.setText("点击去赚米，就能捐给你喜欢的项目");

            // Grows from 37.5% of the bubble width at its bottom edge; hideGuideLeft shrinks
            // toward the same pivot.
            ScaleAnimation animation = new ScaleAnimation(0f, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.375f,
                    Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(250);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new GuideShowListener(DonateProgramPage2.this));

            guideView.startAnimation(animation);

            prefs.edit().putBoolean(hasShowGuideRiceKey, true).commit();
        }
    }

    /**
     * Rebuilds the indicator row from scratch, so calling it again with a new count leaves no old
     * dots behind.
     */
    private void setupDots(int count) {
        dotViews = new ImageView[count];

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(ToastHelper.dipToPx(this, 3), 0, ToastHelper.dipToPx(this, 3), 0);

        dotLayout.removeAllViews();

        // With zero or one item no indicator is drawn and dotViews keeps only null slots.
        if (count == 0 || count == 1) {
            dotLayout.setVisibility(View.GONE);
        } else {
            dotLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < count; i++) {
                ImageView view = new ImageView(this);
                if (i == 0) {
                    view.setBackgroundResource(R.drawable.ic_indirect_act);
                } else {
                    view.setBackgroundResource(R.drawable.ic_indirect_empty);
                }

                dotViews[i] = view;
                view.setLayoutParams(params);
                dotLayout.addView(view);
            }
        }
    }

    /**
     * Reuses the dialog if one exists; a null listener leaves any listener set earlier in place.
     */
    private void showLoading(DialogInterface.OnCancelListener cancelListener) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }

        if (cancelListener != null) {
            loadingDialog.setOnCancelListener(cancelListener);
        }
        loadingDialog.show();
    }

    /**
     * The start time goes to CommentsCallback alongside the page. The last comment time is read
     * from a preference file named per project, defaulting to 0, and uid is sent only when the
     * user is logged in.
     */
    static void loadComments(DonateProgramPage2 page, int projectId) {
        page.lastCommentTime = System.currentTimeMillis();
        long requestTime = page.lastCommentTime;
        HashMap params = new HashMap();
        params.put("project_id", String.valueOf(projectId));
        if (Account.getInstance().isLoggedIn()) {
            params.put("uid", Account.getInstance().getUid());
        }
        page.refreshPrefs = page.getSharedPreferences("last_comment_time_" + projectId, Context.MODE_PRIVATE);
        String lastTime = String.valueOf(page.refreshPrefs.getLong("last_comment_time", 0));
        params.put("last_comment_time", lastTime);
        // Request type 2 is the comment list.
        ApiClient.getInstance().request(2, params, new CommentsCallback(page, requestTime));
    }

    /**
     * Sends request 12 with the rocket count and records the send time in voteTimes.
     */
    static void voteRocket(DonateProgramPage2 page, int projectId, int rocketNum) {
        HashMap params = new HashMap();
        params.put("project_id", String.valueOf(projectId));
        params.put("uid", Account.getInstance().getUid());
        params.put("vote_rocket_num", String.valueOf(rocketNum));
        page.voteTimes.add(System.currentTimeMillis());
        ApiClient.getInstance().request(12, params, new VoteRocketCallback(page));
    }

    /**
     * The callback receives the list position and the state sent, so the result can be applied to
     * that row.
     */
    static void toggleProgram(DonateProgramPage2 page, int projectId, int state, int position) {
        HashMap params = new HashMap();
        params.put("project_id", String.valueOf(projectId));
        params.put("uid", Account.getInstance().getUid());
        // state 0 sends request 9, any other state request 10
        int requestType = state == 0 ? 9 : 10;
        ApiClient.getInstance().request(requestType, params, new ProgramToggleCallback(page, position, state));
    }

    /**
     * Does nothing once the user has closed the banner, since that sets the pager INVISIBLE. With
     * items A, B, C the pages are C, A, B, C, A: the last item first, then all items, then the
     * first again, and the pager starts on index 1 (A).
     */
    private void showOperateBanner(List operates) {
        if (operatePager.getVisibility() != View.INVISIBLE) {
            List views = new ArrayList();
            if (operates.size() == 1) {
                View v = createOperateView((OperateItem) operates.get(0));
                if (v != null) {
                    views.add(v);
                }
            } else if (operates.size() > 0) {
                // 如果运营的ｉｔｅｍ数量大于1，将最后一个运营项目放在views中的第一位，将第一个运营项目放到最后。
                View v = createOperateView((OperateItem) operates.get(operates.size() - 1));
                if (v != null) {
                    views.add(v);
                }

                for (int i = 0; i < operates.size(); i++) {
                    v = createOperateView((OperateItem) operates.get(i));
                    if (v != null) {
                        views.add(v);
                    }
                }

                v = createOperateView((OperateItem) operates.get(0));
                if (v != null) {
                    views.add(v);
                }
            }

            // If every item lacked an image the banner and its indicator are hidden and the swipe
            // layout's touch target is cleared.
            if (views.size() > 0) {
                if (pageListener == null) {
                    pageListener = new OperatePageChangeListener(this);
                }
                operatePager.setAdapter(new OperateBannerAdapter(views));
                operatePager.setOnPageChangeListener(pageListener);

                operateBanner.setVisibility(View.VISIBLE);
                operateBannerView.setVisibility(View.VISIBLE);
                operatePager.getAdapter().notifyDataSetChanged();

                // More than one page means at least two real items; the dots count real items (3
                // in the A, B, C case), not the 5 pages.
                if (views.size() > 1) {
                    setupDots(operates.size());
                    currentPage = 1;
                    operatePager.setCurrentItem(currentPage, true);

                    // Message 13 drives auto-scrolling; cancelBannerScroll removes it.
                    handler.sendEmptyMessageDelayed(13, 3000);
                } else {
                    dotLayout.setVisibility(View.GONE);
                }

            } else {
                operateBanner.setVisibility(View.GONE);
                operateBannerView.setVisibility(View.GONE);
                swipeLayout.setTouchTarget(null);
                dotLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A refresh requests from offset 0; load-more starts at the current list size, e.g. 10 items
     * loaded gives start 10, limit 5. The footer spinner is shown only for load-more.
     */
    private void loadPrograms(boolean refresh) {
        isRefreshing = true;
        footer.reset();
        if (!refresh) {
            footer.showLoading();
        } else {
            footer.hideLoading();
        }

        lastLoadTime = System.currentTimeMillis();

        HashMap params = new HashMap();
        if (refresh) {
            params.put("start", String.valueOf(0));
        } else {
            params.put("start", String.valueOf(programList.size()));
        }
        params.put("limit", String.valueOf(5));
        params.put("uid", Account.getInstance().getUid());
        params.put("project_type", "1");
        params.put("proto_ver", "3");

        // Request type 1 with the start time so the callback knows which request it answers.
        ApiClient.getInstance().request(1, params, new ProgramListCallback(this, refresh, lastLoadTime));
    }

    /**
     * Request type 3, first 20 records of one project.
     */
    static void loadRecordList(DonateProgramPage2 page, int projectId) {
        HashMap params = new HashMap();
        params.put("uid", Account.getInstance().getUid());
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(20));
        params.put("project_id", String.valueOf(projectId));
        params.put("proto_ver", "3");
        ApiClient.getInstance().request(3, params, new RecordListCallback(page));
    }

    /**
     * Only acts while the bubble is visible; fillAfter keeps it collapsed after the 250 ms
     * animation until GuideHideListener runs.
     */
    final void hideGuideLeft() {
        if (guideView.getVisibility() == View.VISIBLE) {

            ScaleAnimation animation = new ScaleAnimation(1, 0f, 1, 0f, Animation.RELATIVE_TO_SELF, 0.375f,
                    Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(250);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setFillAfter(true);
            animation.setAnimationListener(new GuideHideListener(this));
            guideView.startAnimation(animation);
        }
    }

    /**
     * Request type 116, first 20 records; unlike loadRecordList it sends no proto_ver.
     */
    static void loadExtraRecordList(DonateProgramPage2 page, int projectId) {
        HashMap params = new HashMap();
        params.put("uid", Account.getInstance().getUid());
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(20));
        params.put("project_id", String.valueOf(projectId));
        ApiClient.getInstance().request(116, params, new ExtraRecordListCallback(page));
    }

    /**
     * Pivot at 62.5% of the width, matching the message guide that onResume grows from the same
     * point.
     */
    final void hideGuideRight() {
        if (guideView.getVisibility() == View.VISIBLE) {

            ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.625f,
                    Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(250);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setFillAfter(true);
            animation.setAnimationListener(new GuideHideRightListener(this));
            guideView.startAnimation(animation);
        }
    }

    /**
     * Request type 1017 for one project's info.
     */
    static void loadProgramInfo(DonateProgramPage2 page, int projectId) {
        HashMap params = new HashMap();
        params.put("uid", Account.getInstance().getUid());
        params.put("project_id", String.valueOf(projectId));
        ApiClient.getInstance().request(1017, params, new ProgramInfoCallback(page));
    }

    /**
     * INVISIBLE rather than GONE keeps the dot's space in the bottom bar.
     */
    private void updateCommentRedDot() {
        if (RedDotManager.getInstance().hasNewComment()) {
            findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears isRefreshing so a footer tap can retry, switches the footer to its error state and
     * stops the pull-to-refresh spinner.
     */
    static void onProgramsLoadFailed(DonateProgramPage2 page) {
        page.dismissLoading();
        page.isRefreshing = false;
        page.footer.showError();
        page.footer.hideLoading();
        page.swipeLayout.setRefreshing(false);
    }

    /**
     * Request type 7, first 5 updates of a project; also moves lastLoadTime to now.
     */
    static void loadProgramUpdates(DonateProgramPage2 page, int projectId) {
        page.lastLoadTime = System.currentTimeMillis();
        HashMap params = new HashMap();
        params.put("start", String.valueOf(0));
        params.put("uid", Account.getInstance().getUid());
        params.put("limit", String.valueOf(5));
        params.put("project_id", String.valueOf(projectId));
        ApiClient.getInstance().request(7, params, new ProgramUpdatesCallback(page));
    }

    private void updateUpdateRedDot() {
        // update red dot
        if (UpdateChecker.hasNewVersion()) {
            findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
        }
    }

    // Opens the detail page once all five parts have arrived
    static void onDetailPartLoaded(DonateProgramPage2 page, int part) {
        // Unknown part numbers set no flag, so they never complete the set.
        switch (part) {
        case 0:
            DetailLoadState.firstLoaded = true;
            break;
        case 1:
            DetailLoadState.secondLoaded = true;
            break;
        case 2:
            DetailLoadState.thirdLoaded = true;
            break;
        case 3:
            DetailLoadState.fourthLoaded = true;
            break;
        case 4:
            DetailLoadState.fifthLoaded = true;
            break;
        default:
            break;
        }
        // Flags are reset before the activity starts so the next detail open waits for all five
        // parts again.
        if (DetailLoadState.isAllLoaded()) {
            DetailLoadState.reset();
            page.dismissLoading();
            Intent intent = new Intent(page, ProgramDetailPage2.class);
            // Keeps the return from the detail page from triggering the timed or uid refresh in
            // onResume.
            page.skipNextResume = true;
            page.startActivity(intent);
            page.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Jumps without animation back to index 1, the first real item, when the pager has more than
     * one page.
     */
    private void resetBannerPosition() {
        if (operatePager != null && operatePager.getAdapter() != null && operatePager.getAdapter().getCount() > 1) {
            currentPage = 1;
            operatePager.setCurrentItem(currentPage, false);
            operatePager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Drops the dialog reference so the next showLoading creates a new dialog.
     */
    final void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Request type 310; BarnInfoCallback handles the barn state.
     */
    private void loadBarn() {
        HashMap params = new HashMap();
        params.put("uid", Account.getInstance().getUid());

        ApiClient.getInstance().request(310, params, new BarnInfoCallback(this));
    }

    @Override
    public final void onRefresh() {
        refreshAll();
    }

    /**
     * Marks any running list request as superseded, reloads from offset 0, reloads the barn,
     * restarts the poller and scrolls to the first item below the headers.
     */
    private void refreshAll() {
        if (isRefreshing) {
            lastLoadTime = 0;
            footer.hideLoading();
        }
        isLoading = false;
        loadPrograms(true);
        loadBarn();
        if (poller != null) {
            poller.start();
        }
        listView.setSelectionAfterHeaderView();
    }

    /**
     * Advances one page and reposts message 13 for 3 seconds later; e.g. from index 1 to 2.
     * Nothing happens while the banner is hidden.
     */
    private void scheduleBannerScroll() {
        // handler is null after onDestroy, which turns this into a no-op.
        if (handler != null && operatePager != null) {
            if (operateBanner.getVisibility() == View.VISIBLE) {
                int index = operatePager.getCurrentItem();
                index++;
                operatePager.setCurrentItem(index, true);
                handler.sendEmptyMessageDelayed(13, 3000);
            }
        }
    }

    private void cancelBannerScroll() {
        if (handler != null) {
            handler.removeMessages(13);
        }
    }

    /**
     * EventBus calls this on the main thread while the page is registered, between onResume or
     * onCreate and onPause.
     */
    public void onEventMainThread(PullMessageEvent event) {
        updateCommentRedDot();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_guide_ok:
            if (messageGuideShown) {
                hideGuideRight();
            } else {
                hideGuideLeft();
            }
            break;
        // Tapping the dark overlay slides the mark left by 75% of its width over 300 ms, clears
        // the overlay colour and stops the root from taking taps.
        case R.id.rl_login_root:
            loginPanelOpen = true;
            loginRootView.setBackgroundColor(Color.parseColor("#00000000"));
            loginRootView.setOnClickListener(null);
            loginRootView.setClickable(false);

            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    -0.75f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(300);
            animation.setAnimationListener(new LoginPanelListener(this));
            loginMarkView.startAnimation(animation);
            break;
        case R.id.iv_login_mark:
            // When already open, the mark slides back and the dark overlay returns; otherwise the
            // panel opens with left padding and LoginPage starts.
            if ((loginPanelOpen)) {
                loginPanelOpen = false;
                loginRootView.setBackgroundColor(Color.parseColor("#8A000000"));
                loginRootView.setOnClickListener(this);

                loginMarkView.setPadding(0, 0, 0, 0);

                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.75f, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                animation.setDuration(300);
                loginMarkView.startAnimation(animation);
            } else {
                loginPanelOpen = true;
                loginRootView.setBackgroundColor(Color.parseColor("#00000000"));
                loginRootView.setOnClickListener(null);
                loginRootView.setClickable(false);
                loginMarkView.setPadding(loginPanelPadding, 0, 0, 0);
                ToastHelper.showToast(this, "登录注册", false);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            break;
        case R.id.rl_btn_1:
        case R.id.rl_btn_2:
        case R.id.rl_btn_3:
        case R.id.rl_btn_4:
            FetchRiceManager.onBottomTabClick(this, v.getId());
            break;
        // Opens the barn page with the URL from config, a back label, and the token and no-commit
        // flags.
        case R.id.rl_barn:
            Intent intent = new Intent(this, FaqWebViewActivity.class);
            intent.putExtra("web_url", ConfigReader.getString("rice_barn_url"));
            intent.putExtra("jump_back_name", "米仓");
            intent.putExtra("is_need_token", true);
            intent.putExtra("is_no_commit", true);
            startActivity(intent);
            break;
        // Request type 311 to close the barn; BarnCloseCallback handles the reply.
        case R.id.tv_barn_close:
            HashMap params = new HashMap();
            params.put("uid", Account.getInstance().getUid());

            ApiClient.getInstance().request(311, params, new BarnCloseCallback(this));
            break;
        case R.id.iv_guide_close:
            rocketGuideView.setVisibility(View.GONE);
            break;
        case R.id.iv_operate_close:
            // INVISIBLE on the pager is what makes later showOperateBanner calls skip, so the
            // banner stays closed for this page.
            operatePager.setVisibility(View.INVISIBLE);
            operateBanner.setVisibility(View.GONE);
            operateBannerView.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_list_page2);

        // Loads the saved time so the ten-minute interval counts from the last refresh in any
        // earlier session.
        refreshPrefs = this.getSharedPreferences("last_refresh_time", Context.MODE_PRIVATE);
        lastRefreshTime = refreshPrefs.getLong("last_refresh_time", 0);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("项目");

        rocketGuideView = findViewById(R.id.rocket_guide);
        findViewById(R.id.iv_guide_close).setOnClickListener(this);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setup();
        listView = (ListView) findViewById(R.id.lv_list);

        View footerView = getLayoutInflater().inflate(R.layout.program_list_footer, null);
        // The footer tap loads the next page unless a load or refresh is already running.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoading && !isRefreshing) {
                    loadPrograms(false);
                }
            }
        });
        listView.addFooterView(footerView);
        footer = new LoadMoreFooter(footerView);

        operateBannerView = getLayoutInflater().inflate(R.layout.operate_banner, null);
        operateBanner = (RelativeLayout) operateBannerView.findViewById(R.id.rl_operate);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = operateBanner.getLayoutParams();
        // Banner height is 40% of the screen width, e.g. 1080 px wide gives 432 px.
        params.height = (int) (dm.widthPixels * 0.4f);
        operateBanner.setLayoutParams(params);
        operatePager = (ViewPager) operateBannerView.findViewById(R.id.vp_operate);
        operateBanner.findViewById(R.id.iv_operate_close).setOnClickListener(this);
        operateBanner.setVisibility(View.GONE);
        dotLayout = (LinearLayout) operateBanner.findViewById(R.id.ll_pageguide);
        // The banner header is added before the barn header, so it sits above it.
        listView.addHeaderView(operateBannerView);
        operateBannerView.setVisibility(View.GONE);

        // 米仓入口
        barnView = getLayoutInflater().inflate(R.layout.barn, null);
        barnLayout = (RelativeLayout) barnView.findViewById(R.id.rl_barn);
        barnLayout.setOnClickListener(this);
        barnView.findViewById(R.id.tv_barn_close).setOnClickListener(this);
        // barnState 1 shows the barn header, -1 fetches it first, and any other value adds no
        // header.
        if (ProgramCache.barnState == 1) {
            listView.removeHeaderView(barnView);
            listView.addHeaderView(barnView);
        } else if (ProgramCache.barnState == -1) {
            loadBarn();
        }

        adapter = new ProgramListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new ListScrollListener(this));

        findViewById(R.id.tv_guide_ok).setOnClickListener(this);

        updateCommentRedDot();

        // Created before the poller and handed to the adapter, so list rows and poll results post
        // to the same handler.
        handler = new ProgramHandler(this, this);
        adapter.setHandler(handler);

        programList = ProgramCache.programs;

        isLoading = false;
        // Stays true until the cached path below clears it or the list request completes.
        isRefreshing = true;

        EventBus.getDefault().register(this);

        poller = new ProgramPoller(handler);
        poller.start();

        // Requests the list when the cached programs or the cached banner items are missing;
        // otherwise everything comes from ProgramCache without a network call.
        if (programList == null || programList.size() == 0 || ProgramCache.operates.size() == 0) {
            // 如果cache里的项目为空或没有轮播消息
            if (programList == null) {
                programList = new ArrayList();
            }
            // The list is empty here, so this loads from offset 0; the footer is hidden and a
            // blocking dialog shows, with ProgramLoadListener as its cancel listener.
            loadPrograms(false);

            dismissLoading();
            footer.hide();
            showLoading(new ProgramLoadListener(this));
        } else {
            adapter.setPrograms(programList);
            adapter.notifyDataSetChanged();
            showOperateBanner(ProgramCache.operates);

            isRefreshing = false;
            footer.reset();
        }

        scheduleBannerScroll();
        resetBannerPosition();

        rootView = findViewById(R.id.rl_root);
        loginRootView = findViewById(R.id.rl_login_root);
        loginMarkView = findViewById(R.id.iv_login_mark);
        loginMarkView.setOnClickListener(this);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));

        // 底栏
        ImageView ivOne = (ImageView) findViewById(R.id.btn_1);
        ivOne.setImageResource(R.drawable.bottom_bar_program_click);
        TextView tvOne = (TextView) findViewById(R.id.tv_1);
        tvOne.setTextColor(getResources().getColor(R.color.orange1));

        findViewById(R.id.rl_btn_2).setOnClickListener(this);
        findViewById(R.id.rl_btn_3).setOnClickListener(this);
        findViewById(R.id.rl_btn_4).setOnClickListener(this);

        // update
        UpdateChecker checker = new UpdateChecker(this);
        checker.check(true);

        // update red dot
        updateUpdateRedDot();

        // indicate is running
        AppSession.isRunning = true;
        FetchRiceManager.isRunning = true;

        // 新手引导
        guideView = findViewById(R.id.ll_guide);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        guideShown = prefs.getBoolean(hasShowGuideRiceKey, false);
        // Users with at least one donation never see the rice guide, and the flag is stored so
        // that holds later too.
        if (ProgramCache.userInfo != null && ProgramCache.userInfo.donateCount != 0) {
            guideShown = true;
            prefs.edit().putBoolean(hasShowGuideRiceKey, true).commit();
        }
        // Schedules the guide check 10 seconds after creation, matching the delay in
        // showGuideIfNeeded.
        if (!guideShown) {
            GuideTimerTask task = new GuideTimerTask(DonateProgramPage2.this);
            Timer t = new Timer();
            t.schedule(task, 10 * 1000);
        }

    }

    /**
     * Removes pending handler messages of the listed codes, then nulls the handler so the banner
     * helpers become no-ops, stops the poller and closes the dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter.release();
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(7);
        handler.removeMessages(10);
        handler.removeMessages(11);
        handler.removeMessages(12);
        handler.removeMessages(13);
        handler = null;

        if (poller != null) {
            poller.stop();
        }

        dismissLoading();

        EventBus.getDefault().unregister(this);

        cancelBannerScroll();
    }

    /**
     * Back press toasts first; a second press within 3 seconds exits. E.g. presses at 0 s and 2 s
     * exit, while presses at 0 s and 4 s show the toast twice.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastBackPressTime > 3000) {
                ToastHelper.showShortToast(getApplicationContext(), R.string.back_exit_toast);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                FetchRiceManager.exitApp(DonateProgramPage2.this);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs when the existing page is brought back, so the red dots are refreshed here as well as
     * in onResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 用于关闭这个页面之前的跳转动画
        overridePendingTransition(0, 0);
        updateCommentRedDot();
        updateUpdateRedDot();
    }

    /**
     * Stops the auto-scroll and event delivery while hidden, and hides a visible guide bubble so
     * it is not left half shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelBannerScroll();
        EventBus.getDefault().unregister(this);

        if (guideView.getVisibility() == View.VISIBLE) {
            guideView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraw work (pending fetch, barn, guides, list, banner, events, update dot) runs on every
     * resume; only the timed and uid refreshes are skipped after returning from the detail page.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (FetchRiceManager.hasPending) {
            FetchRiceManager.handlePending(this);
        }

        if (ProgramCache.barnState == -1) {
            loadBarn();
        }

        // 新手引导
        if (!guideShown) {
            showGuideIfNeeded();
        }

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // The message guide plays only when enabled and never shown, and it is marked shown right
        // away so it plays once.
        if (!prefs.getBoolean(hasShowGuideMessageKey, false) && prefs.getBoolean(isShowGuideMessageKey, false)) {
            findViewById(R.id.iv_guide_down_arc3).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_guide_down_arc2).setVisibility(View.INVISIBLE);

            TextView guideContent = (TextView) findViewById(R.id.tv_guide_content);
            guideContent.setText("这里会有你已捐赠的项目的最新动态，记得常来看看");

            ScaleAnimation animation = new ScaleAnimation(0f, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.625f,
                    Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(250);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new GuideShowRightListener(this));

            guideView.startAnimation(animation);
            messageGuideShown = true;
            prefs.edit().putBoolean(hasShowGuideMessageKey, true).commit();
        }

        adapter.notifyDataSetChanged();
        scheduleBannerScroll();
        resetBannerPosition();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        updateUpdateRedDot();

        if (skipNextResume) {
            skipNextResume = false;
            return;
        }

        // E.g. last refresh 11 minutes ago: 660,000 > 600,000, so the time is saved and everything
        // reloads.
        if ((System.currentTimeMillis() - lastRefreshTime) > refreshIntervalMs) {
            lastRefreshTime = System.currentTimeMillis();
            refreshPrefs = getSharedPreferences("last_refresh_time", Context.MODE_PRIVATE);
            refreshPrefs.edit().putLong("last_refresh_time", lastRefreshTime).commit();
            refreshAll();
        }

        // The first resume only records the uid; a later resume with another logged-in uid reloads
        // the list for that account.
        if (currentUid.equals("")) {
            currentUid = Account.getInstance().getUid();
        } else {
            if (!currentUid.equals(Account.getInstance().getUid())) {
                currentUid = Account.getInstance().getUid();
                refreshAll();
            }
        }
    }
}
