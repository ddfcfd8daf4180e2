/*
 * Shows a pull-to-refresh list of programs with a banner header, an optional notice header shown
 * above the list and inflated from the `barn` layout, and a footer with the total program count.
 * Network callbacks from `loadPage`, `fetchBarnStatus` and `requestCloseBarn` do not touch the
 * list directly; they post numbered `Message`s to `MessageHandler`, which changes the adapter,
 * headers, footer and dialogs. The program list, the banner items, the notice-header state and the
 * opened project detail live in static `ProgramState` fields, so a recreated page can reuse them
 * without a request. Automatic refreshes only happen once five minutes have passed since the last
 * request, and that time is persisted in preferences. `onViewCreated` must build the views before
 * creating the handler, because the adapter is given the handler right after.
 */
package com.dalmetia.ricedonate.main.page.program;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.FingerGuidePopup;
import com.dalmetia.ricedonate.framework.widgets.dialog.GuideManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.main.model.program.BannerController;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.program.model.ProgramBanner;
import com.dalmetia.ricedonate.program.list.ProgramItem;
import com.dalmetia.ricedonate.program.list.ProgramSelectedAdapter;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that owns the list, its headers and footer, and the handler that serializes every UI
 * change coming from network responses.
 */
public class ProgramSelectedPage extends MBaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private View rootView;

    private MSwipeRefreshLayout swipeLayout;
    private ListView listView;
    private ProgramSelectedAdapter adapter;
    /**
     * Start time of the newest list request; a response whose captured start time no longer
     * matches is dropped unless it was a reset request.
     */
    private long lastRequestTime;

    private BannerController bannerController;


    /**
     * Number of scroll steps used to slide the notice header away after it fades out; the header
     * height is divided by this to get the step size.
     */
    private static long scrollSteps = 5;

    /**
     * Checked only as 0 before the fade-out starts; the shown code never assigns it another value.
     */
    private int barnAnimationState = 0;

    private View barnView;
    private RelativeLayout barnLayout;
    private View footerView;
    private TextView totalCountView;
    private View footerRoot;
    private View headerView;

    /**
     * After `onViewCreated` this is the same list object as `ProgramState.programItems` when the
     * cache was non-null, so clearing or appending here changes the shared cache too.
     */
    private List<ProgramItem> programs;
    /**
     * Set true while a full reload is pending and cleared by `dismissLoading` once any list
     * response or failure arrives.
     */
    private boolean needFullRefresh = false;
    /**
     * Set to null in `onDestroy`; the network callbacks check for null so that late responses post
     * nothing after the page is gone.
     */
    private Handler handler = null;


    /**
     * Guards against adding the footer twice; it is only added once the first page of data has
     * arrived.
     */
    private boolean footerAdded = false;

    private FingerGuidePopup guidePopup;
    private ProgramMainActivity.TabSwitcher tabListener = null;

    /**
     * Only read in `loadPageWithProgress`; together with an empty list it decides whether the
     * blocking loading dialog is shown.
     */
    private boolean firstLoad = false;

    /**
     * Becomes true at the end of `onViewCreated`; until then `refresh` and `onResume` never start
     * a request, since the views and handler may not exist yet.
     */
    private boolean viewReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.program_list_page2, container, false);
        return rootView;
    }

    private long lastRefreshTime = 0;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long EXPIRED_TIME = 5 * 60 * 1000;

    /**
     * Restores the persisted refresh time, builds the views, wires the handler into the adapter,
     * then either shows cached data or loads from the server.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read from preferences so that the five-minute expiry survives the fragment being
        // recreated.
        lastRefreshTime = loadLastRefreshTime();
        initViews();
        // Must come after `initViews`, which creates `adapter`; the next line would fail
        // otherwise.
        handler = new MessageHandler(this);
        adapter.setHandler(handler);

        programs = ProgramState.programItems;

        needFullRefresh = true;
        // The cache is reused only when both the program list and the banner items are non-empty;
        // if either is missing, everything is reloaded so the banner and list come from one
        // response.
        if (programs == null || programs.size() == 0 || ProgramState.extraActivities.size() == 0) {
            // `loadPage` reads `programs.size()` for the paging offset and `loadPageWithProgress`
            // reads it too, so a null cache is replaced by an empty list first.
            if( null == programs ) {
                programs = new ArrayList<>();
            }
            // Reset request: start offset 0, and the response replaces the list.
            loadPageWithProgress(true);
        } else {
            adapter.setItems(programs);
            adapter.notifyDataSetChanged();

            // When cached data is shown, the banner controller is only fed cached items if it
            // already exists; otherwise the banner stays empty until the next successful load
            // creates the controller.
            if (bannerController != null)
                bannerController.setItems(getActivity(),
                        headerView.findViewById(R.id.banner),
                        ProgramState.extraActivities);

            // No server response is awaited, so there is no pending full reload.
            needFullRefresh = false;
        }

        viewReady = true;
    }

    /**
     * Stops everything from reaching the page after destruction: the adapter drops its handler,
     * queued messages are removed, and nulling `handler` makes the network callbacks skip posting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.clearHandler();
        HandlerUtils.removeAllMessages(handler);
        handler = null;
        LoadingDialog.dismissLoading();
    }

    /**
     * Persists the last request time, passing the same name as both arguments to
     * `PrefsUtil.putLong2`; `loadLastRefreshTime` reads it back with the same pair.
     */
    private void saveLastRefreshTime(long time) {
        PrefsUtil.putLong2("selected_last_refresh_time",
                "selected_last_refresh_time", time);
    }

    /**
     * Returns 0 when nothing was saved, so the first `onResume` after install counts as expired
     * once the view is ready.
     */
    private long loadLastRefreshTime() {
        return PrefsUtil.getLong2("selected_last_refresh_time",
                "selected_last_refresh_time", 0L);
    }

    /**
     * Requests one page of programs; `reset` asks for offset 0 and replaces the list, otherwise it
     * asks from the current list size and appends. Results are only handed to the handler as
     * message 3 (data) or 4 (failure).
     */
    private void loadPage(final boolean reset) {
        // Captured per request so the anonymous handler can compare it with the field later; for
        // example, if a paging request starts at time 1000 and another at 1200, the response of
        // the first is ignored because `lastRequestTime` is now 1200.
        final long requestTime = lastRequestTime = System.currentTimeMillis();
        // The refresh clock is advanced when the request starts, not when it succeeds, so a failed
        // request still postpones the next automatic refresh by five minutes.
        lastRefreshTime = System.currentTimeMillis();
        saveLastRefreshTime(lastRefreshTime);

        HashMap<String, String> params = new HashMap<String, String>();
        if (reset) {
            params.put("start", String.valueOf(0));
        } else {
            // Paging offset: with 20 programs already loaded the request asks for items starting
            // at 20.
            params.put("start", programs.size() + "");
        }
        params.put("limit", 0 + "");
        params.put("uid", AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(24, params,
                new JsonResponseHandler() {

                    @Override
                    public void onRequestFailed(int statusCode, Header[] headers,
                                             Throwable throwable, JSONObject errorResponse) {
                        super.onRequestFailed(statusCode, headers, throwable,
                                errorResponse);
                        // Reset requests always report failure; a non-reset request only reports
                        // it when it is still the newest one.
                        if (reset || requestTime == lastRequestTime) {
                            if( null != handler ) {
                                handler.obtainMessage(4).sendToTarget();
                            }
                        }
                    }

                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers,
                                         JSONObject response) {
                        super.onRequestSuccess(statusCode, headers, response);
                        if (reset || requestTime == lastRequestTime) {

                            // Any missing key or wrong type in the response throws and is reported
                            // as a failure (message 4); if the list was already posted as message
                            // 3 before the throw, both messages reach the handler.
                            try {
                                int error = response.getInt("error");
                                if (error == 0) {
                                    JSONObject data = response.getJSONObject("data");
                                    JSONArray list = data.getJSONArray("list");
                                    if( null != handler ) {
                                        final Message msg = handler
                                                .obtainMessage(3);
                                        // Parsing happens here on the callback; the handler only
                                        // merges the resulting list.
                                        msg.obj = ProgramItem.listFromJson(list);
                                        if (reset) {
                                            // The handler checks `arg1 == 1` to clear the list
                                            // before adding and to jump back to the top.
                                            msg.arg1 = 1; // replace the current list
                                        }
                                        msg.sendToTarget();
                                    }


                                    // Runs after `DialogManager` finishes the dialogs in this
                                    // response, so the first-item guide appears only after them.
                                    final GuideManager.OnCompleteListener onComplete = new GuideManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete() {
                                            showFirstItemGuide();
                                        }
                                    };

                                    // `optInt` yields 0 when `guide_flag` is absent, so the guide
                                    // is only requested for an explicit 1.
                                    if (response.getJSONObject("data").optInt(
                                            "guide_flag") == 1) {
                                        DialogManager
                                                .withFinishListener(onComplete)
                                                .handleResponse(response);
                                    } else {
                                        DialogManager.getInstance()
                                                .handleResponse(response);
                                    }

                                    // The first successful response creates and starts the banner
                                    // controller; later responses only replace its items.
                                    if (bannerController == null) {
                                        bannerController = new BannerController(
                                                getActivity(), headerView
                                                .findViewById(R.id.banner),
                                                response.getJSONObject("data")
                                                        .getJSONArray(
                                                                "banner_list"));
                                        bannerController.start();
                                    } else {
                                        bannerController
                                                .setItemsFromJson(getActivity(),
                                                        headerView
                                                                .findViewById(R.id.banner),
                                                        response.getJSONObject(
                                                                "data")
                                                                .getJSONArray(
                                                                        "banner_list"));
                                    }

                                    // The footer text uses the server's `count`, not the number of
                                    // loaded items.
                                    totalCountView.setText("全部 "
                                            + response.getJSONObject("data")
                                            .getInt("count") + " 个项目正在筹米");
                                } else {
                                    // A non-zero `error` is treated like a network failure.
                                    if( null != handler ) {
                                        final Message msg = handler
                                                .obtainMessage(4);
                                        msg.sendToTarget();
                                    }
                                }
                            } catch (Exception e) {
                                DebugLog.logError( e.getMessage() );
                                if( null != handler ) {
                                    final Message msg = handler
                                            .obtainMessage(4);
                                    msg.sendToTarget();
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Shows the blocking loading dialog only when `firstLoad` is true and no programs are loaded
     * yet; pull-to-refresh relies on the swipe spinner instead.
     */
    private void loadPageWithProgress(final boolean reset) {
        if (firstLoad && programs.size() == 0) {
            LoadingDialog.showLoading(getActivity(), null);
        }
        loadPage(reset);
    }

    /**
     * Creates the list, its banner header and footer views, the notice-header views, and the
     * adapter; header order follows call order, so the banner is always first and the notice
     * header, when present, second.
     */
    private void initViews() {
        swipeLayout = (MSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);

        listView = (ListView) rootView.findViewById(R.id.lv_list);

        headerView = getActivity().getLayoutInflater().inflate(R.layout.program_selected_header, null);
        // The banner header is added before `setAdapter`, which ListView needs on older platform
        // versions.
        listView.addHeaderView(headerView);


        // Inflated now but only attached by the handler after the first data arrives, so an empty
        // list shows no footer.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.program_selected_footer, null);
        footerRoot = footerView.findViewById(R.id.ll_foot_root);
        footerRoot.setOnClickListener(this);
        totalCountView = (TextView) footerView.findViewById(R.id.tv_all);

        // Returning false for every action leaves all touch handling to the swipe layout and the
        // list.
        swipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    default:
                        return false;
                }
            }
        });

        // Notice-header views are created even when the header is not shown, because the handler
        // and `onClick` refer to them later.
        barnView = getActivity().getLayoutInflater().inflate(R.layout.barn, null);
        barnLayout = (RelativeLayout) barnView.findViewById(R.id.rl_barn);

        barnLayout.setOnClickListener(this);
        barnView.findViewById(R.id.tv_barn_close).setOnClickListener(this);

        // `currentIndex` 1 means the header is shown from the cached tag, -1 means its state is
        // unknown and is asked from the server, and any other value leaves it hidden.
        if (ProgramState.currentIndex == 1) {
            // Removing first keeps the header from being added twice if this view was attached
            // before.
            listView.removeHeaderView(barnView);
            if (!TextUtils.isEmpty(ProgramState.currentTag)) {
                listView.addHeaderView(barnView);
                ((TextView) barnView.findViewById(R.id.tv_barn1))
                        .setText(ProgramState.currentTag);
            }
        } else if (ProgramState.currentIndex == -1) {
            fetchBarnStatus();
        }

        adapter = new ProgramSelectedAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * Asks the server whether the notice header should be shown and builds its deadline text; the
     * result goes to the handler as message 103 with `is_show` in `arg1`, or as message 104 on
     * failure.
     */
    private void fetchBarnStatus() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(
                1705, params, new JsonResponseHandler() {
                    @Override
                    public void onRequestFailed(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onRequestFailed(statusCode, headers, throwable, errorResponse);
                        if( null != handler ) {
                            handler.obtainMessage(104).sendToTarget();
                        }
                    }

                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers, JSONObject json) {
                        super.onRequestSuccess(statusCode, headers, json);
                        try {
                            int error = json.getInt("error");
                            if( error == 0 ) {
                                JSONObject data = json.getJSONObject("data");
                                // `getInt` throws if any of these three keys is missing, which
                                // ends in the catch block and message 104.
                                int isShow = data.getInt("is_show");
                                int limitRice = data.getInt("limit_rice");
                                int deadlineSecond = data.getInt("deadline_second");
                                final Message msg = handler.obtainMessage(103);
                                if( null != handler ) {
                                    msg.arg1 = isShow;
                                    msg.obj = buildDeadlineText(limitRice, deadlineSecond);
                                    msg.sendToTarget();
                                }
                            } else {
                                if( null != handler ) {
                                    final Message msg = handler.obtainMessage(104);
                                    // The server error code is passed along in `arg1`.
                                    msg.arg1 = error;
                                    msg.sendToTarget();
                                }
                            }
                        }catch( Exception ex ) {
                            if( null != handler ) {
                                handler.obtainMessage(104).sendToTarget();
                            }
                        }
                    }
                });
    }

    /**
     * Maps the remaining seconds to a whole-day count with integer division and picks a day string
     * from it: 0 days gives " 1 ", 1 day gives " 2 ", 2 days gives " 3 ", and 3 or more days falls
     * back to " 1 ". For example, 100000 seconds / 86400 = 1, giving " 2 "; a negative value such
     * as -5 also divides to 0 in Java, giving " 1 ".
     */
    private String buildDeadlineText( int limitRice , int deadlineSecond ) {
        String stringOne = " 1 ";
        if( deadlineSecond / (60 * 60 * 24) == 2 ) {
            stringOne = " 3 ";
        } else if( deadlineSecond / (60 * 60 * 24) == 1 ) {
            stringOne = " 2 ";
        } else if( deadlineSecond / (60 * 60 * 24) == 0 ) {
            stringOne = " 1 ";
        } else {
            stringOne = " 1 ";
        }
        // The day string already has surrounding spaces and the template adds more, so the number
        // ends up with two spaces on each side.
        return "快捐给喜欢的项目，超出部分将 " + stringOne + " 天后转进米仓";
    }

    /**
     * Tells the server to close the notice header; success is posted as message 105, which
     * animates the header away, and failure as message 106 with the error code in `arg1` when
     * there is one.
     */
    private void requestCloseBarn() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(
                1706, params, new JsonResponseHandler() {

                    @Override
                    public void onRequestFailed(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onRequestFailed(statusCode, headers, throwable, errorResponse);
                        if( null != handler ) {
                            handler.obtainMessage(106).sendToTarget();
                        }

                    }

                    @Override
                    public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onRequestSuccess(statusCode, headers, response);
                        try {
                            int error = response.getInt("error");
                            if( error == 0 ) {
                                final Message msg = handler.obtainMessage(105);
                                if( null != handler ) {
                                    msg.sendToTarget();
                                }
                            } else {
                                if( null != handler ) {
                                    final Message msg = handler.obtainMessage(106);
                                    msg.arg1 = error;
                                    msg.sendToTarget();
                                }
                            }
                        } catch( Exception ex ) {
                            DebugLog.logError( ex.getMessage() );
                            if( null != handler ) {
                                handler.obtainMessage(106).sendToTarget();
                            }
                        }
                    }
                });
    }

    /**
     * Runs every UI change for this page; it holds the page only weakly and ignores messages once
     * the page has been collected.
     */
    private class MessageHandler extends Handler {
        private WeakReference<ProgramSelectedPage> pageRef;

        MessageHandler(ProgramSelectedPage page) {
            pageRef = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            final ProgramSelectedPage page = pageRef.get();
            if (page == null) {
                return;
            }

            // Shared by the dialogs of messages 110 and 112; its only action is to show the
            // rice-received toast.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    ToastUtil.showToast("获得520粒大米", true);
                }
            };

            switch (msg.what) {
                // New list data: stops the loaders, clears the list for reset responses, appends
                // the new items, publishes the list to `ProgramState`, refreshes the adapter, and
                // adds the footer once.
                case 3: {
                    dismissLoading();

                    List<ProgramItem> result = (List<ProgramItem>) msg.obj;

                    // `arg1 == 1` marks a reset response; paging responses keep the existing
                    // items.
                    if (msg.arg1 == 1)
                        programs.clear();
                    programs.addAll(result);
                    // Writes the list back to the shared cache, which `onViewCreated` uses when
                    // the page is recreated.
                    ProgramState.programItems = programs;
                    adapter.setItems(programs);
                    adapter.notifyDataSetChanged();
                    if (msg.arg1 == 1)
                        listView.setSelection(0);
                    if (!footerAdded) {
                        footerAdded = true;
                        listView.addFooterView(footerView);
                    }

                } break;
                // Load failure: stops the spinners, records a statistics event with the current
                // item count, and shows a network-failure toast.
                case 4: {
                    dismissLoading();
                    com.baidu.mobstat.StatService.onEvent(getActivity(), "project_list_request_exception", programs.size()+"", 1);
                    ToastUtil.showMessage( "网络连接失败，请检查网络" );
                } break;
                // Opens a program: a positive `arg1` is treated as a project id and opened through
                // `ProgramDetailLoader`; otherwise `obj` must be a `ProgramBanner`, and its click
                // URL and share data are passed to a web view.
                case 18: {
                    int joinId = msg.arg1;
                    if (joinId > 0) {
                        ProgramDetailLoader.getInstance().openDetail(
                                page.getActivity(), joinId);
                    } else {
                        final ProgramBanner extraActivity = (ProgramBanner) msg.obj;
                        // A banner without a click URL opens nothing.
                        if (!TextUtils.isEmpty(extraActivity.clickUrl)) {
                            Intent backIntent = new Intent(getActivity(),
                                    BannerWebViewActivity.class);
                            backIntent.putExtra("web_url", extraActivity.clickUrl);
                            backIntent.putExtra("share_title",
                                    extraActivity.shareTitle);
                            backIntent.putExtra("share_summary",
                                    extraActivity.shareSummary);
                            backIntent.putExtra("share_weibo_summary",
                                    extraActivity.weiboSummary);
                            backIntent.putExtra("share_img_url",
                                    extraActivity.shareImageUrl);
                            backIntent.putExtra("share_weibo_img_url",
                                    extraActivity.weiboImageUrl);
                            backIntent.putExtra("share_url",
                                    extraActivity.shareUrl);
                            backIntent.putExtra("jump_back_name",
                                    extraActivity.title);
                            backIntent.putExtra("has_comment", true);
                            backIntent.putExtra("has_close", true);
                            backIntent.putExtra("banner_id", extraActivity.id);
                            startActivity(backIntent);
                        }
                    }
                } break;
                // The server closed the notice header: hidden state is recorded, then the header
                // fades out over 200 ms and slides away in steps (messages 107 and 108), or it is
                // removed right away when no animation applies.
                case 105: {
                    ProgramState.currentIndex = 0;
                    if ((listView.getHeaderViewsCount() != 0)
                            && barnAnimationState == 0) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1,
                                0);
                        // Keeps the header transparent after the fade until message 108 removes
                        // it, so it does not flash back in during the scroll steps.
                        alphaAnimation.setFillAfter(true);
                        alphaAnimation.setDuration(200);
                        alphaAnimation
                                .setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation arg0) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation arg0) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation arg0) {
                                        Message msg2 = handler.obtainMessage(107);
                                        // Step size is the header height divided by `scrollSteps`
                                        // with integer division; a 250 px header gives 50 px
                                        // steps, a 248 px header gives 49 px steps.
                                        msg2.arg1 = (int) (barnView.getHeight() / scrollSteps);
                                        msg2.arg2 = 0;
                                        handler.sendMessageDelayed(msg2, 0);
                                    }
                                });
                        barnView.startAnimation(alphaAnimation);
                    } else {
                        listView.removeHeaderView(barnView);
                    }
                } break;
                // One scroll step: scrolls to `arg2 * arg1`, then posts the next step until `arg2`
                // reaches `scrollSteps`. With 50 px steps the offsets are 0, 50, 100, 150, 200,
                // 250, which is six messages, followed by message 108.
                case 107: {
                    listView.scrollTo(0, msg.arg2 * msg.arg1);
                    if (msg.arg2 == scrollSteps) {
                        Message msg2 = handler.obtainMessage(108);
                        handler.sendMessage(msg2);
                    } else {
                        Message msg2 = handler.obtainMessage(107);
                        msg2.arg1 = msg.arg1;
                        msg2.arg2 = msg.arg2 + 1;
                        handler.sendMessageDelayed(msg2, 0);
                    }
                } break;
                // Final step: drops the header, restores the scroll offset to 0 so the rows take
                // the freed space, and clears the finished animation.
                case 108: {
                    listView.removeHeaderView(barnView);
                    listView.scrollTo(0, 0);
                    barnView.setAnimation(null);
                } break;
                // Shows a network-failure toast, then runs the notice-header update below with the
                // same message.
                case 7:
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage( "网络连接失败，请检查网络" );
                    // falls through to the barn header update
                case 103: {
                    ProgramState.currentIndex = msg.arg1;
                    if (msg.arg1 == 1) {
                        // Removed before re-adding so repeated status messages never stack two
                        // copies of the header.
                        listView.removeHeaderView(barnView);
                        if (msg.obj != null) {
                            ProgramState.currentTag = (String) msg.obj;
                        }
                        if (!TextUtils.isEmpty(ProgramState.currentTag)) {
                            listView.addHeaderView(barnView);
                            ((TextView) barnView.findViewById(R.id.tv_barn1))
                                    .setText(ProgramState.currentTag);
                        }
                    }
                    if (msg.arg1 == 0) {
                        listView.removeHeaderView(barnView);
                    }
                } break;
                // Builds a dialog message whose tag is colored: `start` is the length of the
                // greeting, which is 8 characters, and `end` is `start` plus the tag length, so a
                // 3-character tag is colored from 8 to 11. A count phrase is only inserted when
                // `flag` is greater than 1.
                case 109: {
                    String tag = (String) msg.obj;
                    int flag = msg.arg1;

                    SpannableString ss = new SpannableString("");
                    ss = new SpannableString(ss + "Hi,你捐赠的 ");
                    int start = ss.length();
                    ss = new SpannableString(ss + tag);
                    int end = ss.length();
                    ss = new SpannableString(ss + " ");
                    if (flag > 1)
                    ss = new SpannableString(ss + "等" + flag + "个");
                    ss = new SpannableString(
                            ss + "项目已经筹米成功！感谢你和小伙伴们的努力，美好的事情就要发生了！");

                    // Each step above rebuilds the string by concatenation, so spans are only
                    // added once the text is final.
                    SpannableString styledText = new SpannableString(ss);

                    styledText.setSpan(new ForegroundColorSpan(getResources().getColor(
                            R.color.yellow1)), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    DialogManager.getInstance().enqueue(
                            new RiceAlertDialog.Builder(getActivity())
                                    .setTitle("告诉你一件美好的事")
                                    .setIconRes(R.drawable.dialog_program_finish)
                                    .setMessageSpan(styledText)
                                    .setPositiveButton("好的", (DialogInterface.OnClickListener) null)
                                    .create());

                } break;
                // Dialog showing how many projects succeeded (`arg1`) and failed (`arg2`); its
                // positive button uses `onClickListener`.
                case 110: {
                    LoadingDialog.dismissLoading();

                    int success = msg.arg1;
                    int cancel = msg.arg2;

                    DialogManager.getInstance().enqueue(
                            new RiceAlertDialog.Builder(getActivity())
                                    .setTitle("久别重逢的爱")
                                    .setIconRes(R.drawable.dialog_back_520)
                                    .setMessage(
                                            "好久不见，送给你" + " 520 "
                                                    + "粒大米，代表我们的爱！在你不在的日子里，有 "
                                                    + success + " " + "个项目成功，" + " "
                                                    + cancel
                                                    + " " + "个项目失败。成为更好的路上不能没有你，一起加油吧！")
                                    .setPositiveButton("领取 520 大米",
                                            onClickListener).create());

                } break;
                // Closes the loading dialog and shows the rice-received toast.
                case 111: {
                    LoadingDialog.dismissLoading();
                    ToastUtil.showToast("获得520粒大米", true);
                } break;
                // Dialog whose positive button also uses `onClickListener`, so pressing it only
                // shows the rice toast.
                case 112: {
                    LoadingDialog.dismissLoading();
                    DialogManager
                            .getInstance()
                            .enqueue(
                                    new RiceAlertDialog.Builder(getActivity())
                                            .setTitle("网络连接失败")
                                            .setMessage("网络连接失败")
                                            .setPositiveButton("连接",
                                                    onClickListener)
                                            .setNegativeButton("取消", null)
                                            .create());
                } break;
                // Dialog naming `obj` as the partner, inserted through string concatenation, and
                // `arg1` as the rice count.
                case 113: {
                    LoadingDialog.dismissLoading();

                    Object partner = msg.obj;
                    int count = msg.arg1;

                    DialogManager
                            .getInstance()
                            .enqueue(
                                    new RiceAlertDialog.Builder(getActivity())
                                            .setTitle("嘿！米伙伴")
                                            .setIconRes(R.drawable.dialog_partner)
                                            .setMessage("你是 " + partner + " 的米伙伴， "
                                                    + count + " 粒大米已到账。来一起让美好的事情发生吧！")
                                            .setPositiveButton("好的", (DialogInterface.OnClickListener) null)
                                            .create());
                } break;
                // Detail load failure: closes the loading dialog and shows the network error
                // string.
                case 23: {
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage(R.string.fetchdata_err_net);

                } break;
                // A loaded `ProjectDetail` is stored in `ProgramState.currentDetail` and its page
                // is opened with a slide transition; any other `obj` is ignored.
                case 22: {
                    LoadingDialog.dismissLoading();

                    if (msg.obj != null && msg.obj instanceof ProjectDetail) {
                        ProgramState.currentDetail = (ProjectDetail) msg.obj;

                        Intent intent = new Intent(getActivity(),
                                ProgramDetailPage.class);
                        intent.putExtra("projectId", ProgramState.currentDetail.projectId);
                        startActivity(intent);
                        getActivity().overridePendingTransition(
                                R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                } break;
            }
        }
    }

    /**
     * Shared end of every list request: closes the blocking dialog, marks the full reload as done,
     * and stops the pull-to-refresh spinner.
     */
    private void dismissLoading() {
        LoadingDialog.dismissLoading();
        this.needFullRefresh = false;
        swipeLayout.setRefreshing(false);
    }

    /**
     * Refreshes only if more than `EXPIRED_TIME` has passed since the last request and the view is
     * ready; for example, a call 6 minutes after the last request reloads, one after 4 minutes
     * does nothing.
     */
    @Override
    public void refresh() {
        if ((System.currentTimeMillis() - lastRefreshTime) > EXPIRED_TIME
                && viewReady)
            refreshPage();
    }

    /**
     * Full refresh: reloads the list from offset 0 and the notice-header state together, then
     * moves the list to the first row below the headers.
     */
    private void refreshPage() {
        if (needFullRefresh) {
            // clear
            lastRequestTime = 0;
        }
        loadPageWithProgress(true);
        fetchBarnStatus();
        listView.setSelectionAfterHeaderView();
    }

    /**
     * Uses the same expiry rule as `refresh`.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ((System.currentTimeMillis() - lastRefreshTime) > EXPIRED_TIME
                && viewReady) {
            refreshPage();
        }
    }

    /**
     * Pull-to-refresh ignores the expiry and always reloads.
     */
    @Override
    public void onRefresh() {
        refreshPage();
    }

    public void setTabListener(ProgramMainActivity.TabSwitcher listener) {
        this.tabListener = listener;
    }

    /**
     * Shows the first-item guide once, as decided by `GuideManager` for guide 1: scrolls the first
     * program to the top, places a finger popup over it, and on tap marks the guide finished and
     * opens that program through message 18.
     */
    public void showFirstItemGuide() {
        if (GuideManager.tryShow(1)) {
            // scroll to first item
            listView.smoothScrollToPositionFromTop(1, 0, 300);

            int yOffset = 0;
            int yEnd = 0;
            int[] position = new int[2];
            // The popup's vertical position starts as the list's top on screen.
            listView.getLocationOnScreen(position);
            yOffset = position[1];
            yEnd = yOffset;
            // check sdk
            if (Build.VERSION.SDK_INT >= 23)
                yEnd = DensityUtil.dp2px(89);
            guidePopup = new FingerGuidePopup(getActivity(), yEnd, listView
                    .getChildAt(1).getHeight(), new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    GuideManager
                            .setFinished(1);

                    Message msg = handler
                            .obtainMessage(18);
                    // Uses the first program's project id, so message 18 opens its detail when the
                    // id is positive.
                    msg.arg1 = programs.get(0).projectId;
                    msg.obj = programs.get(0);
                    msg.sendToTarget();
                }
            });
            guidePopup.showAt(listView);
        }
    }

    /**
     * Handles taps on the notice header (opens the FAQ web view with a token), on its close button
     * (asks the server to close it), and on the footer (switches to tab 1 if a tab listener was
     * set).
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // barn
            case R.id.rl_barn:
                Intent barnIntent = new Intent(getActivity(), FaqWebViewActivity.class);
                barnIntent.putExtra("url_name", "rice_barn_url");
                barnIntent.putExtra("is_need_token", true);
                startActivity(barnIntent);
                break;
            case R.id.tv_barn_close:
                requestCloseBarn();
                break;
            case R.id.ll_foot_root:
                if (tabListener != null)
                    tabListener.switchTab(1);
                break;
        }
    }
}
