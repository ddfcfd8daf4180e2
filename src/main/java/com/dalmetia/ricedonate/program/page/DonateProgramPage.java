/*
 * Fragment showing the donation program list, loaded five items at a time, under a header of
 * auto-scrolling operation banners and a barn entry that opens a web page. List, detail and vote
 * requests go through ApiClient with callbacks in this package. The handler created in
 * onViewCreated carries click and timer messages, including 18 for banner taps and 19 for banner
 * auto-advance. Visibility is tracked through onShow and onHide, so the blocking dialog appears
 * only while the fragment is shown, and onResume refreshes once ten minutes have passed or the uid
 * has changed. The root view is built once and reused when the view is recreated.
 */
package com.dalmetia.ricedonate.program.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.config.ConfigReader;
import com.dalmetia.ricedonate.framework.account.Account;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.OnRefreshListener;
import com.dalmetia.ricedonate.framework.widgets.swip.SwipeRefreshLayout;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.program.adapter.OperatePagerAdapter;
import com.dalmetia.ricedonate.program.adapter.ProgramListAdapter;
import com.dalmetia.ricedonate.program.model.LoadMoreFooter;
import com.dalmetia.ricedonate.program.model.OperateItem;
import com.dalmetia.ricedonate.program.model.ProgramCache;
import com.dalmetia.ricedonate.program.poll.ProgramPoller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DonateProgramPage extends BaseFragment implements View.OnClickListener, OnRefreshListener {
    View guideView;
    private View rootView;
    private LoadingDialog loadingDialog;
    /**
     * Set through markFooterClicked; while it is true, footer taps do not load more, and refresh
     * clears it.
     */
    boolean footerClicked = false;
    boolean loading = false;
    LoadMoreFooter footer;
    ListView listView;
    ProgramListAdapter listAdapter;
    /**
     * Created in onViewCreated and nulled in onDestroyView; advanceBanner and stopBannerAutoScroll
     * check it for null before use.
     */
    Handler handler = null;
    SwipeRefreshLayout swipeLayout;
    View bannerView;
    ViewPager operatePager;
    RelativeLayout operateLayout;
    private RelativeLayout barnLayout;
    /**
     * One dot per operation item; index 0 is drawn active when the row is built.
     */
    ImageView[] indicators;
    LinearLayout dotsLayout;
    private View barnView;
    View placeholderView;
    BannerPageChangeListener pageChangeListener;

    /**
     * True between onShow and onHide; loadList shows the blocking dialog only while this is set.
     */
    private boolean visible = false;
    List items;
    private ProgramPoller voteHelper;
    /**
     * Pager index of the current banner page; index 1 is the first real item, because index 0
     * holds a copy of the last item.
     */
    int currentPage = 0;
    /**
     * Stamps of the latest list and detail requests; each callback receives its own copy taken at
     * send time.
     */
    long listRequestTime;
    long commentRequestTime;
    long lastResumeTime = 0L;

    /**
     * Ten minutes in milliseconds (600000): the minimum gap between refreshes started from
     * onResume.
     */
    private long refreshInterval = 10 * 60 * 1000L;
    SharedPreferences preferences;

    /**
     * One-shot flag set by markSkipNextResume; the next onResume clears it and skips the time and
     * uid checks.
     */
    boolean skipNextResume = false;
    /**
     * Uid recorded at resume time; it stays empty until the first resume records one.
     */
    private String userId = "";
    /**
     * Holds one timestamp for each rocket vote request sent by voteRocket.
     */
    List voteTimes = new ArrayList();

    /**
     * Builds one banner page from the operate_view layout. An item without an image URL yields
     * null, which the caller leaves out; a tap posts message 18 with the item as obj.
     */
    private View createOperateView(final OperateItem item) {
        View view = null;
        View layout = getActivity().getLayoutInflater().inflate(R.layout.operate_view, operateLayout, false);
        AsyncImageView operateImage = (AsyncImageView) layout.findViewById(R.id.av_operate);
        if (!TextUtils.isEmpty(item.imageUrl)) {
            operateImage.setImageUrl(item.imageUrl);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(18, 0, 0, item).sendToTarget();
                }
            });
            return layout;
        }
        return view;
    }

    /**
     * Rebuilds the dot row for count banner items, each dot with a 7 dp margin on both sides. With
     * 0 or 1 item the row is hidden and the indicators array holds only nulls.
     */
    private void setupIndicators(int count) {
        this.indicators = new ImageView[count];
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins of 7 dp on each side.
        lp.setMargins(ToastHelper.dipToPx(getActivity(), 7.0f), 0,
                ToastHelper.dipToPx(getActivity(), 7.0f), 0);
        this.dotsLayout.removeAllViews();
        if (count == 0 || count == 1) {
            this.dotsLayout.setVisibility(View.GONE);
            return;
        }
        this.dotsLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < count; i++) {
            ImageView iv = new ImageView(getActivity());
            if (i == 0) {
                iv.setBackgroundResource(R.drawable.ic_indirect_act);
            } else {
                iv.setBackgroundResource(R.drawable.ic_indirect_empty);
            }
            this.indicators[i] = iv;
            iv.setLayoutParams(lp);
            this.dotsLayout.addView(iv);
        }
    }

    private void showLoading(DialogInterface.OnCancelListener listener) {
        if (this.loadingDialog == null) {
            this.loadingDialog = LoadingDialog.create(getActivity());
        }
        if (listener != null) {
            this.loadingDialog.setOnCancelListener(listener);
        }
        this.loadingDialog.show();
    }

    /**
     * Fetches one project's detail with request 2. Besides project_id and an optional uid, it
     * sends the last comment time kept in a preference file per project, for example
     * "last_comment_time_42" for project 42, read under key last_comment_time with 0 when unset.
     * The opened preferences are kept in the preferences field.
     */
    static void requestProjectDetail(DonateProgramPage page, int projectId) {
        page.commentRequestTime = System.currentTimeMillis();
        long requestTime = page.commentRequestTime;
        Map<String, String> params = new HashMap();
        params.put("project_id", String.valueOf(projectId));
        if (Account.getInstance().isLoggedIn()) {
            params.put("uid", Account.getInstance().getUid());
        }
        FragmentActivity activity = page.getActivity();
        String prefsName = "last_comment_time_" + projectId;
        page.getActivity();
        page.preferences = activity.getSharedPreferences(prefsName, 0);
        String lastCommentTime = String.valueOf(page.preferences.getLong("last_comment_time", 0L));
        params.put("last_comment_time", new StringBuilder(lastCommentTime).toString());
        ApiClient.getInstance().request(2, params, new ProjectDetailCallback(page, requestTime));
    }

    /**
     * Sends a rocket vote with request 12 for the given count; uid is added without the login
     * check used in requestProjectDetail, and the send time is appended to voteTimes before the
     * request starts.
     */
    static void voteRocket(DonateProgramPage page, int projectId, int rocketNum) {
        Map<String, String> params = new HashMap();
        params.put("project_id", String.valueOf(projectId));
        params.put("uid", Account.getInstance().getUid());
        params.put("vote_rocket_num", new StringBuilder(String.valueOf(rocketNum)).toString());
        page.voteTimes.add(Long.valueOf(System.currentTimeMillis()));
        ApiClient.getInstance().request(12, params, new VoteCallback(page));
    }

    static void showLoadingDialog(DonateProgramPage page, DialogInterface.OnCancelListener listener) {
        page.showLoading(listener);
    }

    /**
     * Rebuilds the banner pager from the operation items, unless the close button has set the
     * pager INVISIBLE, which stops all later rebuilds. With several items the pages wrap: for
     * items A, B, C the views are C, A, B, C, A, the pager starts at index 1 (A), three dots are
     * drawn, and message 19 is posted after 3000 ms. One item gives a single page with no dots and
     * no timer, and no usable view hides the whole banner.
     */
    static void showOperateBanners(DonateProgramPage page, List list) {
        if (page.operatePager.getVisibility() != View.INVISIBLE) {
            List views = new ArrayList();
            if (list.size() == 1) {
                View view = page.createOperateView((OperateItem) list.get(0));
                if (view != null) {
                    views.add(view);
                }
            } else if (list.size() > 0) {
                // extra copies of the last and first items at both ends
                View view = page.createOperateView((OperateItem) list.get(list.size() - 1));
                if (view != null) {
                    views.add(view);
                }
                for (int i = 0; i < list.size(); i++) {
                    View itemView = page.createOperateView((OperateItem) list.get(i));
                    if (itemView != null) {
                        views.add(itemView);
                    }
                }
                View firstView = page.createOperateView((OperateItem) list.get(0));
                if (firstView != null) {
                    views.add(firstView);
                }
            }
            if (views.size() > 0) {
                if (page.pageChangeListener == null) {
                    page.pageChangeListener = new BannerPageChangeListener(page);
                }
                page.operatePager.setAdapter(new OperatePagerAdapter(views));
                page.operatePager.setOnPageChangeListener(page.pageChangeListener);
                page.operateLayout.setVisibility(View.VISIBLE);
                page.bannerView.setVisibility(View.VISIBLE);
                page.operatePager.getAdapter().notifyDataSetChanged();
                if (views.size() > 1) {
                    // The dot count comes from the item list, not from the wrapped view list.
                    page.setupIndicators(list.size());
                    page.currentPage = 1;
                    page.operatePager.setCurrentItem(page.currentPage, true);
                    page.handler.sendEmptyMessageDelayed(19, 3000L);
                } else {
                    page.dotsLayout.setVisibility(View.GONE);
                }
            } else {
                page.operateLayout.setVisibility(View.GONE);
                page.bannerView.setVisibility(View.GONE);
                page.swipeLayout.setTouchTarget(null);
                page.dotsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests one page of up to 5 donation programs with project_type 1 and proto_ver 2. A
     * refresh asks from start 0 and loading more asks from the current item count, so 10 loaded
     * items give start=10. The empty-list dialog appears only while the fragment is visible; if
     * the load is still running, onShow puts the dialog up later.
     */
    private void loadList(boolean refresh) {
        if (this.visible) {
            if (this.items.size() == 0) {
                showLoading(new DialogCancelListener(this));
                this.footer.hide();
            }
        }
        this.loading = true;
        this.footer.show();
        if (refresh) {
            this.footer.showRefresh();
        } else {
            this.footer.showLoadMore();
        }
        this.listRequestTime = System.currentTimeMillis();
        Map<String, String> params = new HashMap();
        if (refresh) {
            params.put("start", String.valueOf(0));
        } else {
            params.put("start", String.valueOf(this.items.size()));
        }
        params.put("limit", String.valueOf(5));
        params.put("uid", Account.getInstance().getUid());
        params.put("project_type", "1");
        params.put("proto_ver", "2");

        ApiClient.getInstance().request(1, params,
                new ListLoadCallback(this, refresh, this.listRequestTime));
    }

    /**
     * Jumps back to the first real banner page without animation, but only when the pager has more
     * than one page.
     */
    private void resetPagerPosition() {
        if (this.operatePager != null && this.operatePager.getAdapter() != null) {
            if (this.operatePager.getAdapter().getCount() > 1) {
                this.currentPage = 1;
                this.operatePager.setCurrentItem(this.currentPage, false);
                this.operatePager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    final void dismissLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    private void refresh() {
        // If a load is running, its stamp is cleared first, so the field no longer matches the
        // stamp given to that load's callback.
        if (this.loading) {
            this.listRequestTime = 0L;
            this.footer.showRefresh();
        }
        // A refresh re-enables footer taps; after the reload the list is moved to its first row
        // below the headers.
        footerClicked = false;
        loadList(true);
        if (this.voteHelper != null) {
            this.voteHelper.refresh();
        }

        this.listView.setSelectionAfterHeaderView();
    }

    /**
     * Returns the fragment to idle after a list request: the dialog is gone, loading is cleared,
     * the footer is reset and the swipe spinner is stopped.
     */
    static void finishListRequest(DonateProgramPage page) {
        page.dismissLoading();
        page.loading = false;
        page.footer.showIdle();
        page.footer.showRefresh();
        page.swipeLayout.setRefreshing(false);
    }

    /**
     * Moves the banner one page forward and schedules the next message 19 after 3000 ms. It does
     * nothing once the handler is gone or while the banner layout is not VISIBLE, which is the 0
     * compared here.
     */
    private void advanceBanner() {
        if (this.handler != null) {
            if (this.operatePager != null) {
                if (this.operateLayout.getVisibility() == 0) {
                    int page = this.operatePager.getCurrentItem() + 1;
                    this.operatePager.setCurrentItem(page, true);
                    this.handler.sendEmptyMessageDelayed(19, 3000);
                }
            }
        }
    }

    static void markFooterClicked(DonateProgramPage page) {
        page.footerClicked = true;
    }

    /**
     * Cancels every pending message 19, which stops auto-advance while the fragment is hidden or
     * paused.
     */
    private void stopBannerAutoScroll() {
        if (this.handler != null) {
            this.handler.removeMessages(19);
        }
    }

    static void markSkipNextResume(DonateProgramPage page) {
        page.skipNextResume = true;
    }

    static void clearCommentRequestTime(DonateProgramPage page) {
        page.commentRequestTime = 0L;
    }

    static void loadMore(DonateProgramPage page) {
        page.loadList(false);
    }

    @Override
    public final void onShow() {
        super.onShow();
        this.visible = true;
        // If a load is still running on becoming visible, the dialog is recreated with
        // ResumeCancelListener and the footer is hidden, because loadList does not show the dialog
        // while the fragment is hidden.
        if (this.loading) {
            dismissLoading();
            this.footer.hide();
            showLoading(new ResumeCancelListener(this));
        }
        advanceBanner();
        resetPagerPosition();
    }

    @Override
    public final void onRefresh() {
        refresh();
    }

    @Override
    public final void onHide() {
        super.onHide();
        this.visible = false;
        stopBannerAutoScroll();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_operate_close:
                // Closing leaves the pager INVISIBLE, which makes showOperateBanners skip all
                // later banner data.
                this.operatePager.setVisibility(View.INVISIBLE);
                this.operateLayout.setVisibility(View.GONE);
                this.bannerView.setVisibility(View.GONE);
                return;
            case R.id.iv_guide_close:
                this.guideView.setVisibility(View.GONE);
                return;
            case R.id.rl_barn:
                // Opens the barn web page at the URL configured under rice_barn_url, with both
                // boolean extras set to true.
                Intent intent = new Intent(getActivity(), FaqWebViewActivity.class);
                intent.putExtra("web_url", ConfigReader.get("rice_barn_url"));
                intent.putExtra("is_need_token", true);
                intent.putExtra("is_no_commit", true);
                startActivity(intent);
                return;
            default:
                return;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is inflated once and kept in rootView, so a later onCreateView returns the
        // same tree with its list, headers and adapter already set up.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.program_list_page, container, false);

            this.guideView = rootView.findViewById(R.id.rocket_guide);
            rootView.findViewById(R.id.iv_guide_close).setOnClickListener(this);

            this.swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
            this.swipeLayout.setOnRefreshListener(this);
            this.swipeLayout.a();

            this.listView = (ListView) rootView.findViewById(R.id.lv_list);
            View footer = getActivity().getLayoutInflater().inflate(R.layout.program_list_footer, null);
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!footerClicked && !loading) {
                        loadList(false);
                    }
                }
            });
            this.listView.addFooterView(footer);
            this.footer = new LoadMoreFooter(footer);

            this.bannerView = getActivity().getLayoutInflater().inflate(R.layout.operate_banner, null);
            this.operateLayout = (RelativeLayout) this.bannerView.findViewById(R.id.rl_operate);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            android.view.ViewGroup.LayoutParams params = this.operateLayout.getLayoutParams();
            // Banner height is 0.575 of the screen width, for example 621 px on a screen 1080 px
            // wide.
            params.height = (int) (((float) metrics.widthPixels) * 0.575f);
            this.operateLayout.setLayoutParams(params);
            this.operatePager = (ViewPager) this.bannerView.findViewById(R.id.vp_operate);
            this.operateLayout.findViewById(R.id.iv_operate_close).setOnClickListener(this);
            this.operateLayout.setVisibility(View.GONE);
            this.dotsLayout = (LinearLayout) this.operateLayout.findViewById(R.id.ll_pageguide);
            // Headers go in the order banner, then barn, and both are added before setAdapter.
            this.listView.addHeaderView(this.bannerView);
            // Stays hidden until showOperateBanners has at least one page to show.
            this.bannerView.setVisibility(View.GONE);

            this.barnView = getActivity().getLayoutInflater().inflate(R.layout.barn, null);
            this.barnLayout = (RelativeLayout) this.barnView.findViewById(R.id.rl_barn);
            this.barnLayout.setOnClickListener(this);
            this.listView.addHeaderView(this.barnView);
            this.listAdapter = new ProgramListAdapter(getActivity());
            this.listView.setAdapter(this.listAdapter);
            this.listView.setOnScrollListener(new DonateScrollListener(this));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.listAdapter.release();
        // Pending messages 0 to 7 and 16 to 19, including 19 for the banner timer, are removed
        // before the handler is nulled, and the poller is stopped.
        this.handler.removeMessages(0);
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        this.handler.removeMessages(3);
        this.handler.removeMessages(4);
        this.handler.removeMessages(5);
        this.handler.removeMessages(6);
        this.handler.removeMessages(7);
        this.handler.removeMessages(16);
        this.handler.removeMessages(17);
        this.handler.removeMessages(18);
        this.handler.removeMessages(19);
        this.handler = null;
        if (this.voteHelper != null) {
            this.voteHelper.stop();
        }
        dismissLoading();
        // 移除当前的view
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing stops the banner timer; onResume starts it again.
        stopBannerAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.listAdapter.notifyDataSetChanged();
        advanceBanner();
        resetPagerPosition();
        // A skipped resume still redraws the rows and restarts the banner above.
        if (this.skipNextResume) {
            this.skipNextResume = false;
            return;
        }

        // The first resume always refreshes, because lastResumeTime starts at 0; after that, a
        // refresh needs more than 600000 ms since the last one started here.
        if (System.currentTimeMillis() - this.lastResumeTime > this.refreshInterval) {
            this.lastResumeTime = System.currentTimeMillis();
            refresh();
        }

        // The first resume records the uid, and a later resume that sees a different uid refreshes
        // the list.
        if (this.userId.equals("")) {
            this.userId = Account.getInstance().getUid();
        } else if (!this.userId.equals(Account.getInstance().getUid())) {
            this.userId = Account.getInstance().getUid();
            refresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler is created here, after onCreateView, and is shared with the adapter and the
        // poller.
        this.handler = new DonateMessageHandler(this, this);
        this.listAdapter.setHandler(this.handler);
        // Binds to the list object in ProgramCache.donateList and empties it, so the first load
        // asks from start 0.
        this.items = ProgramCache.donateList;
        this.items.clear();
        this.footerClicked = false;
        this.loading = true;
        loadList(false);
        getActivity();
        this.voteHelper = new ProgramPoller(this.handler);
    }
}
