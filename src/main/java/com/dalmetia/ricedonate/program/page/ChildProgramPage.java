/*
 * Activity that shows a paged grid of programs requested with project_type 2, six items per page.
 * Pages come from ApiClient request 1 and go to ChildListLoadCallback together with the refresh
 * flag and a request timestamp, and the rows live in the list object held by
 * ProgramCache.childList. Paging is driven by footer taps, the scroll listener and
 * pull-to-refresh, and the loading and pendingRefresh flags stop a footer tap from starting a
 * second load. The static methods expose private steps and fields to code that holds a page
 * reference.
 */
package com.dalmetia.ricedonate.program.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.Account;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.OnRefreshListener;
import com.dalmetia.ricedonate.framework.widgets.swip.SwipeRefreshLayout;
import com.dalmetia.ricedonate.program.adapter.ProgramListGridAdapter;
import com.dalmetia.ricedonate.program.model.LoadMoreFooter;
import com.dalmetia.ricedonate.program.model.ProgramCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildProgramPage extends MBaseActivity implements View.OnClickListener,
        OnRefreshListener {
    private LoadingDialog loadingDialog;
    boolean loading;
    boolean pendingRefresh;
    LoadMoreFooter footer;
    ListView listView;
    ProgramListGridAdapter listAdapter;
    Handler handler;
    /**
     * Time at which the latest list request was sent; its callback gets its own copy, and
     * onRefresh zeroes this field while a load is in flight.
     */
    long listRequestTime;
    /**
     * Time at which the latest project detail request was sent; clearPageRequestTime resets it to
     * 0.
     */
    long pageRequestTime;
    SwipeRefreshLayout swipeLayout;
    List items;

    public ChildProgramPage() {
        this.pendingRefresh = false;
        this.loading = false;
        this.handler = null;
    }

    final void dismissLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    private void showLoading(DialogInterface.OnCancelListener listener) {
        if (this.loadingDialog == null) {
            this.loadingDialog = LoadingDialog.create(this);
        }
        if (listener != null) {
            this.loadingDialog.setOnCancelListener(listener);
        }
        this.loadingDialog.show();
    }

    /**
     * Returns the page to idle after a list request: it drops the blocking dialog, clears loading
     * so the footer can trigger another page, and stops the swipe spinner.
     */
    static void finishListRequest(ChildProgramPage page) {
        page.dismissLoading();
        page.footer.showIdle();
        page.loading = false;
        page.swipeLayout.setRefreshing(false);
        page.footer.showRefresh();
    }

    /**
     * Fetches the detail for one project with ApiClient request 2; uid is sent only while an
     * account is logged in, and the stamp stored in pageRequestTime is passed to
     * ChildProjectDetailCallback.
     */
    static void requestProjectDetail(ChildProgramPage page, int projectId) {
        page.pageRequestTime = System.currentTimeMillis();
        long requestTime = page.pageRequestTime;
        Map<String, String> params = new HashMap();
        params.put("project_id", String.valueOf(projectId));
        if (Account.getInstance().isLoggedIn()) {
            params.put("uid", Account.getInstance().getUid());
        }
        ApiClient.getInstance().request(2, params, new ChildProjectDetailCallback(page, requestTime));
    }

    static void showLoadingDialog(ChildProgramPage page, DialogInterface.OnCancelListener listener) {
        page.showLoading(listener);
    }

    /**
     * Requests one page of up to 6 items. A refresh asks from start 0, and loading more asks from
     * the current item count, so with 12 items loaded the request is start=12, limit=6. The
     * cancellable blocking dialog appears only while the item list is still empty.
     */
    private void loadList(boolean refresh) {
        if (this.items.size() == 0) {
            showLoading(new CancelLoadingListener(this));
            this.footer.hide();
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
        params.put("limit", String.valueOf(6));
        params.put("project_type", "2");

        ApiClient.getInstance().request(1, params,
                new ChildListLoadCallback(this, refresh, this.listRequestTime));
    }

    /**
     * Sets the flag that makes the footer ignore taps until onRefresh clears it.
     */
    static void markPendingRefresh(ChildProgramPage page) {
        page.pendingRefresh = true;
    }

    static void clearPageRequestTime(ChildProgramPage page) {
        page.pageRequestTime = 0L;
    }

    static void loadMore(ChildProgramPage page) {
        page.loadList(false);
    }

    @Override
    public final void onRefresh() {
        // A refresh may start while a load is still running; zeroing the stamp makes the field
        // differ from the stamp held by the running request's callback.
        if (this.loading) {
            this.listRequestTime = 0L;
            this.footer.showRefresh();
        }
        this.pendingRefresh = false;
        loadList(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_grid_page);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("留守儿童");

        this.swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        this.swipeLayout.setOnRefreshListener(this);
        this.swipeLayout.a();

        this.listView = (ListView) findViewById(R.id.lv_list);

        View footer = getLayoutInflater().inflate(R.layout.program_list_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Footer taps load the next page only when no load is running and no refresh is
                // pending, so repeated taps cannot send two requests with the same start offset.
                if (!ChildProgramPage.this.pendingRefresh && !ChildProgramPage.this.loading) {
                    ChildProgramPage.this.loadList(false);
                }
            }
        });
        this.listView.addFooterView(footer);
        this.footer = new LoadMoreFooter(footer);
        this.listAdapter = new ProgramListGridAdapter(this);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnScrollListener(new ChildScrollListener(this));

        // The adapter gets this same handler through setHandler, so its click listeners post their
        // messages here.
        this.handler = new ChildMessageHandler(this, this);
        this.listAdapter.setHandler(this.handler);
        // Binds to the list object in ProgramCache.childList and empties it, so every new page
        // starts loading from offset 0.
        this.items = ProgramCache.childList;
        this.items.clear();
        this.pendingRefresh = false;
        this.loading = true;
        loadList(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.listAdapter.release();
        // Pending messages 0 to 4 are removed and the field is nulled, so nothing queued reaches
        // this destroyed page through it.
        this.handler.removeMessages(0);
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        this.handler.removeMessages(3);
        this.handler.removeMessages(4);
        this.handler = null;
        dismissLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current item list each time the activity returns to the
        // foreground.
        this.listAdapter.notifyDataSetChanged();
    }
}
