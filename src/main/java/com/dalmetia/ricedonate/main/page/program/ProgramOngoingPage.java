/*
 * Shows a paged list of ongoing programs in a fragment, with an optional banner header built from
 * config, a footer that shows state, pull-to-refresh and load-more on scroll. Requests go through
 * ApiClient in pages of 20 from requestPrograms. The response callbacks never touch views
 * directly. They post messages to PageHandler, which merges results, updates listState and the
 * footer, and also starts activities when list items or banners are tapped. onViewCreated must
 * create the handler before initViews, because the adapter is given that handler. The last refresh
 * time is kept in prefs, and pages older than five minutes are reloaded on resume or refresh().
 */
package com.dalmetia.ricedonate.main.page.program;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.main.model.program.OngoingOperateView;
import com.dalmetia.ricedonate.program.list.OngoingListAdapter;
import com.dalmetia.ricedonate.program.list.ProgramListItem;
import com.dalmetia.ricedonate.program.model.ProgramBanner;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.model.StateViewController.State;
import com.dalmetia.ricedonate.program.page.exhibition.ExhibitionActivity;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ProgramOngoingPage extends MBaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Runs on the main thread and receives both the network results from requestPrograms and the
     * click messages the adapter sends. The cases read and write the outer fragment's list state
     * directly.
     */
    @SuppressLint("HandlerLeak")
    private class PageHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the fragment alive; messages that
         * arrive after it is gone are dropped by the null check below.
         */
        private WeakReference<ProgramOngoingPage> pageRef;

        PageHandler(ProgramOngoingPage page) {
            pageRef = new WeakReference<ProgramOngoingPage>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            final ProgramOngoingPage page = pageRef.get();
            if (page != null) {
                switch (msg.what) {
                    // Opens ColumnActivity for a tapped list item, passing the id and title of its
                    // banner's column.
                    case 114: {
                        ProgramListItem item = (ProgramListItem)msg.obj;
                        Intent intent = new Intent(page.getActivity(), ColumnActivity.class);
                        intent.putExtra("column_id", item.banner.columnId);
                        intent.putExtra("column_title", item.banner.title);
                        page.getActivity().startActivity(intent);
                        break;
                    }
                    // Handles a page that loaded. msg.obj is the parsed list, and arg1 is 1 when
                    // the request was a refresh.
                    case 3: {
                        // hideLoading runs updateFooter with the previous listState. The
                        // updateFooter call at the end of this case shows the new state.
                        hideLoading();

                        List<ProgramListItem> result = (List<ProgramListItem>) msg.obj;
                        // A short page means the server has nothing more. For example, 20 items
                        // keeps NORMAL so scrolling can load more, and 7 items gives FINISH. 0
                        // items with an empty list gives NODATA.
                        if (result.size() < 20) {
                            if (programs.size() == 0 && result.size() == 0) {
                                listState = State.NODATA;
                            } else {
                                listState = State.FINISH;
                            }
                        } else {
                            listState = State.NORMAL;
                        }

                        // A refresh replaces the list from the start instead of appending to it,
                        // because its request used start 0.
                        if (msg.arg1 == 1) {
                            programs.clear();
                        }
                        // Adds the header back if an earlier failure on an empty list removed it.
                        if (!headerAdded && headerView != null) {
                            listView.addHeaderView(headerView);
                            headerAdded = true;
                        }
                        programs.addAll(result);
                        adapter.setItems(programs);
                        adapter.notifyDataSetChanged();
                        // 选择首个节点
                        if (msg.arg1 == 1) {
                            // Scrolls back to the top only after a refresh, so a load-more keeps
                            // the user's position.
                            listView.setSelection(0);
                        }

                        updateFooter();
                        break;
                    }
                    // Handles a failed request or a non-zero error code. The footer reaction
                    // depends on whether anything is already shown.
                    case 4: {
                        hideLoading();
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                        // With nothing loaded, the header is removed so the error footer fills the
                        // empty list.
                        if (programs.size() == 0) {
                            listView.removeHeaderView(headerView);
                            headerAdded = false;
                            footerState.showDefaultError();
                        }
                        else {
                            // With items already shown, the footer is removed and added back 500
                            // ms later, which resets it without showing an error.
                            listView.removeFooterView(footerView);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listView.addFooterView(footerView);
                                }
                            }, 500);
                        }
                        break;
                    }
                    // Opens a banner web page from a ProgramBanner, passing its share and Weibo
                    // fields as extras.
                    case 155: {
                        ProgramBanner banner = (ProgramBanner) msg.obj;
                        Intent intent = new Intent(getActivity(), BannerWebViewActivity.class);
                        intent.putExtra("web_url", banner.clickUrl);
                        intent.putExtra("share_title", banner.shareTitle);
                        intent.putExtra("share_summary", banner.shareSummary);
                        intent.putExtra("share_img_url", banner.shareImageUrl);
                        intent.putExtra("share_url", banner.shareUrl);
                        intent.putExtra("share_weibo_summary", banner.weiboSummary);
                        intent.putExtra("share_weibo_img_url", banner.weiboImageUrl);
                        intent.putExtra("jump_back_name", banner.title);
                        intent.putExtra("has_comment", true);
                        intent.putExtra("has_close", true);
                        startActivity(intent);
                        break;
                    }
                    // Opens the exhibition screen; no data is passed with this message.
                    case 156: {
                        startActivity(new Intent(getActivity(), ExhibitionActivity.class));
                        break;
                    }
                    // Opens the web page for a banner inside a list item, taking the share fields
                    // from item.banner.share and passing the banner id.
                    case 115: {
                        ProgramListItem item = (ProgramListItem) msg.obj;
                        Intent intent = new Intent(page.getActivity(), BannerWebViewActivity.class);
                        intent.putExtra("web_url", item.banner.clickUrl);
                        intent.putExtra("share_title", item.banner.share.title);
                        intent.putExtra("share_summary", item.banner.share.summary);
                        intent.putExtra("share_img_url", item.banner.share.imgUrl);
                        intent.putExtra("share_url", item.banner.share.url);
                        intent.putExtra("jump_back_name", item.banner.title);
                        intent.putExtra("has_comment", true);
                        intent.putExtra("has_close", true);
                        intent.putExtra("banner_id", item.banner.id);
                        startActivity(intent);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Created in onViewCreated. The response callbacks check it for null before posting.
     */
    private PageHandler handler = null;
    private OngoingListAdapter adapter;
    private ListView listView;
    private View headerView;
    private View footerView;
    private StateViewController footerState;

    private MSwipeRefreshLayout swipeLayout;

    private OngoingOperateView bannerView;

    private View rootView;
    /**
     * All items loaded so far. Its size is the start offset of the next load-more request.
     */
    private List<ProgramListItem> programs = new ArrayList<ProgramListItem>();
    private boolean loadingMore = false;
    private boolean refreshing = false;
    private boolean headerAdded = false;
    /**
     * Set by the load-result message and read by updateFooter to choose the footer display.
     */
    private State listState = State.NORMAL;

    /**
     * Start time of the latest request, used to ignore responses from older load-more requests.
     */
    private long requestTime;

    private boolean firstLoad = false;

    private boolean loaded = false;
    /**
     * Set back to true in onCreateView, so each new view hierarchy shows the loading footer once.
     */
    private boolean needsInitialLoad = true;

    /**
     * Read from prefs in onViewCreated and updated on every request. onResume and refresh()
     * compare it against a five-minute window.
     */
    private long lastRefreshTime = 0;

    private void saveLastRefreshTime(long refreshTime) {
        PrefsUtil.putLong2("selected_last_refresh_time", "selected_last_refresh_time", refreshTime);
    }

    /**
     * The blocking loading dialog is shown only when firstLoad is set and the list is empty.
     * Cancelling it brings the hidden footer back.
     */
    private void loadPrograms(boolean refresh) {
        if (firstLoad && programs.size() == 0) {
            LoadingDialog.showLoading(this.getActivity(), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    footerState.show();
                }
            });
            footerState.hide();
        }

        // Marks a load in progress so the scroll listener starts no second load. hideLoading
        // clears it.
        refreshing = true;
        footerState.showDefaultLoading(getActivity());

        requestPrograms(refresh);
    }

    /**
     * Records the start time as both requestTime and lastRefreshTime, and saves the latter to
     * prefs before sending.
     */
    private void requestPrograms(boolean refresh) {
        final boolean refreshTask = refresh;
        final long startTime = System.currentTimeMillis();
        requestTime = startTime;
        lastRefreshTime = System.currentTimeMillis();
        saveLastRefreshTime(lastRefreshTime);
        HashMap<String, String> params = new HashMap<>();
        // A refresh asks for offset 0. A load-more asks from the current count, so with 40 items
        // loaded it sends start "40".
        if (refresh ) {
            params.put("start", String.valueOf(0));
        }
        else {
            params.put("start", programs.size() + "");
        }
        params.put("limit", "20");
        params.put("uid", AccountManager.getInstance().getUid());
        // The response callbacks only post messages to the handler, so all view work happens in
        // handleMessage.
        ApiClient.getInstance().sendRequest(25, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Refresh responses are always accepted. A load-more response is used only if no
                // other request has started since, which means its startTime still equals
                // requestTime.
                if (refreshTask || startTime == requestTime) {
                    try {
                        // A non-zero error field, or a JSON parse exception, is treated the same
                        // way as a network failure.
                        if (response.getInt("error") == 0) {
                            if (handler != null) {
                                Message msg = handler.obtainMessage(3);
                                msg.obj = ProgramListItem.parseList(response.getJSONArray("data"));
                                if (refresh) {
                                    msg.arg1 = 1;
                                }
                                msg.sendToTarget();
                            }
                        } else {
                            if (handler != null) {
                                handler.obtainMessage(4).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (handler != null) {
                            handler.obtainMessage(4).sendToTarget();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Uses the same staleness check as onSuccess, so a failure from a superseded
                // load-more shows no error.
                if (refreshTask || startTime == requestTime) {
                    if (handler != null) {
                        handler.obtainMessage(4).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * Must run after the handler exists, since the adapter is given the handler here.
     */
    private void initViews() {
        swipeLayout = (MSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);

        listView = (ListView) rootView.findViewById(R.id.lv_list);

        try {
            JSONArray fields = new JSONArray(ConfigStore.getFieldsList());
            // The banner header is added only when the configured fields list is non-empty. If the
            // config cannot be parsed, the error is logged and the list runs without a header.
            if (fields.length() != 0) {
                headerView = this.getActivity().getLayoutInflater().inflate(R.layout.program_ongoing_header, null);
                bannerView = new OngoingOperateView(getActivity(), headerView.findViewById(R.id.banner), new JSONArray(ConfigStore.getFieldsList()));
                bannerView.refresh();
                if (!headerAdded) {
                    listView.addHeaderView(headerView);
                    headerAdded = true;
                }
            }
        }
        catch (Exception ex) {
            DebugLog.logError(ex.getMessage());
        }

        // The footer is always added. The StateViewController wrapped around it switches between
        // the loading, error, no-data and finished displays.
        footerView = this.getActivity().getLayoutInflater().inflate(R.layout.common_footer, null);
        listView.addFooterView(footerView);
        footerState = new StateViewController(footerView);
        footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);

        // Returns false, so touches are not consumed and the swipe layout handles them as usual.
        swipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // 使用自定义的Adapter
        adapter = new OngoingListAdapter(getActivity());
        adapter.setHandler(handler);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the header and footer, so this fires when the footer is
                    // the last visible row. Loading only starts when no load is running and the
                    // footer is in its NORMAL (loading) state.
                    if (view.getLastVisiblePosition() == view.getCount() - 1
                            && !loadingMore && !refreshing && footerState.getState() == StateViewController.State.NORMAL) {
                        listView.setSelection(view.getCount() - 1);
                        loadPrograms(false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Pull-to-refresh, the staleness checks and the first load all go through here with refresh
     * set to true.
     */
    private void refreshPrograms() {
        loadPrograms(true);
    }

    /**
     * Maps listState to the footer: a no-data message with a retry option, a finished display, a
     * loading spinner, or an error shown in the same way as the handler's failure case.
     */
    private void updateFooter() {
        if (listState == State.NODATA) {
            footerState.showNoData("赶紧去看看新的项目吧", R.drawable.no_msg, true);
        } else if (listState == State.FINISH) {
            footerState.hideFinish();
        } else if (listState == State.NORMAL) {
            footerState.showDefaultLoading(this.getActivity());
        } else if (listState == State.ERROR) {
            if (programs.size() == 0) {
                footerState.showDefaultError();
            }
            else {
                listView.removeFooterView(footerView);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.addFooterView(footerView);
                    }
                }, 500);
            }
        }
    }

    /**
     * Returns 0 when nothing is saved, so the first five-minute check after install always counts
     * as stale.
     */
    private long loadLastRefreshTime() {
        return PrefsUtil.getLong2("selected_last_refresh_time", "selected_last_refresh_time", 0L);
    }

    /**
     * Shared ending for every response: dismisses the dialog, allows new loads again and stops the
     * swipe spinner.
     */
    private void hideLoading() {
        LoadingDialog.dismissLoading();
        refreshing = false;
        updateFooter();

        swipeLayout.setRefreshing(false);
    }

    @Override
    public void refresh() {
        // Reloads only after the first load has happened and more than 300 * 1000 ms (five
        // minutes) have passed since the last request.
        if (System.currentTimeMillis() - lastRefreshTime > 300 * 1000 && loaded) {
            refreshPrograms();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_click_try_again_error:
                footerState.showDefaultLoading(this.getActivity());
                // Retry calls requestPrograms directly as a refresh, skipping loadPrograms and its
                // refreshing flag.
                requestPrograms(true);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.program_list_page2, container, false);
        // A new view means a new, empty ListView, so the header flag is reset to let initViews add
        // the header again.
        needsInitialLoad = true;
        headerAdded = false;
        return rootView;
    }

    @Override
    public void onRefresh() {
        refreshPrograms();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated has just sent a request, so lastRefreshTime is recent
        // and no second request is sent.
        if (System.currentTimeMillis() - lastRefreshTime > 300 * 1000 && loaded) {
            refreshPrograms();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 创建Handler
        handler = new PageHandler(this);

        // Loaded before any request, so the five-minute checks use the time saved by an earlier
        // session.
        lastRefreshTime = loadLastRefreshTime();

        initViews();

        // 加载数据
        if (needsInitialLoad) {
            // Cleared so later view creations in the same instance skip this extra loading footer.
            needsInitialLoad = false;

            footerState.showDefaultLoading(this.getActivity());
        }
        // Every view creation starts a refresh load from offset 0, whatever needsInitialLoad says.
        loadPrograms(true);
        // Set only after the first request is sent, which allows the staleness checks in onResume
        // and refresh() to run.
        loaded = true;
    }
}
