/*
 * Shows the current account's partner list with pull-to-refresh and paging on scroll, lets the
 * user claim rice, and opens a partner's profile or a share or invite flow. Each network call
 * (loadPartners, claimRice, openUserPage) goes through ApiClient and reports back by posting a
 * numbered Message to MainHandler. The handler then updates the list, dismisses the LoadingDialog
 * and restyles the claim button. The response callbacks, the handler and the click handlers all
 * share the fields partners, hasRice, endReached, neverInviteCount, shareBean and statsParam.
 * onDestroy nulls handler so later responses are not posted, and EventBus registration follows
 * onResume and onPause so share events reach only the visible screen.
 */
package com.dalmetia.ricedonate.fetchrice.ricepartner;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.ShareTypeState;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class RicePartnerActivity extends MBaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    /**
     * Inflated in initViews and attached as the list's header and footer; they count toward the
     * ListView's positions.
     */
    private View headView;
    private View footView;

    private MSwipeRefreshLayout swipeLayout;
    private ListView listView;
    private RicePartnerAdapter adapter;
    private TextView getRiceView;
    private TextView inviteView;

    /**
     * Set true when a list response reports total_rest above zero and cleared after a successful
     * claim; it gates claimRice and picks the claim button's background.
     */
    private boolean hasRice = false;
    /**
     * Becomes true once a page arrives with fewer than 20 items, which stops the scroll listener
     * from asking for more; a later full page resets it.
     */
    private boolean endReached = false;
    /**
     * Accumulates pages in server order; a refresh clears it before adding the first page again.
     */
    private List<RicePartnerItem> partners = new ArrayList<RicePartnerItem>();

    /**
     * shareBean and statsParam come from share_arr in the latest successful list response; until
     * then shareBean is null and statsParam is empty.
     */
    private ShareBean shareBean;
    private String statsParam = "";

    /**
     * Copied from never_invite; when it is zero, the invite button opens InvitePartnerActivity
     * instead of the share dialog.
     */
    private int neverInviteCount = 0;

    /**
     * Built during field initialization, so it uses the Looper of the thread creating the activity
     * and its messages run there.
     */
    private Handler handler = new MainHandler(this);

    @SuppressLint("HandlerLeak")
    private class MainHandler extends Handler {
        /**
         * Queued messages hold only a weak reference, so the handler alone does not keep the
         * activity reachable; once it is collected, messages are ignored.
         */
        private WeakReference<RicePartnerActivity> activityRef;

        MainHandler(RicePartnerActivity activity) {
            activityRef = new WeakReference<RicePartnerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final RicePartnerActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 3: {   // 获取好友列表
                        LoadingDialog.dismissLoading();
                        swipeLayout.setRefreshing(false);
                        List<RicePartnerItem> list = (List<RicePartnerItem>) msg.obj;
                        // A page shorter than the requested limit of 20 is taken as the last one:
                        // 20 items leaves paging open, 13 closes it.
                        if (list.size() < 20) {
                            endReached = true;
                        } else {
                            endReached = false;
                        }
                        // arg1 is 1 only for a refresh (start 0), so the old rows are dropped; 0
                        // appends the next page after the current ones.
                        if (msg.arg1 == 1) {
                            partners.clear();
                        }
                        partners.addAll(list);
                        // The adapter receives the same list instance on every load.
                        adapter.setItems(partners);
                        adapter.notifyDataSetChanged();
                        refreshGetRiceButton();
                    }
                    break;
                    case 4: {   //获取列表错误
                        LoadingDialog.dismissLoading();
                        swipeLayout.setRefreshing(false);
                    }
                    break;
                    case 5: {   // 领取成功
                        LoadingDialog.dismissLoading();
                        ToastUtil.showToast("获得" + msg.arg1 + "粒大米", true);
                        // Clearing hasRice before the reload greys the button at once; the reload
                        // turns it back on if total_rest is still above zero.
                        hasRice = false;
                        loadPartners(true);
                        refreshGetRiceButton();
                    }
                    break;
                    case 6: {   // 领取错误
                        LoadingDialog.dismissLoading();
                        // arg1 carries the server error code, or 0 when the message came from a
                        // network failure or a parse exception, because obtainMessage(what) leaves
                        // arg1 at 0.
                        ErrorHandler.handleError(activity, msg.arg1);
                    }
                    break;
                    case 14: // get user data of partner success
                        LoadingDialog.dismissLoading();
                        if (msg.obj != null && msg.obj instanceof UserProfile) {
                            UserProfile userProfile = (UserProfile) msg.obj;
                            Intent intent = new Intent(activity, UserMainActivity.class);
                            // The profile is handed over as a DataCache key under
                            // intent_key_datacache_id, not as the object itself.
                            intent.putExtra("intent_key_datacache_id", DataCache.getInstance().store(msg.obj));
                            // When the profile is the user's own, the page is flagged with
                            // is_myself and the profile is also kept in
                            // ProgramState.mainPagePanel.
                            if (userProfile.oneself) {
                                intent.putExtra("is_myself", true);
                                ProgramState.mainPagePanel = userProfile;
                            }
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                        break;
                    case 15:
                        LoadingDialog.dismissLoading();
                        ToastUtil.showMessage("用户数据获取错误");
                        break;
                    case 18: //open user center
                        // arg1 is used directly as an index into partners; it is posted by the
                        // adapter's cell clicks.
                        openUserPage(partners.get(msg.arg1).uid);
                        break;

                }
            }
        }
    }

    /**
     * Requests profile data through ApiClient request 316. It posts 14 with the parsed UserProfile
     * when error is 0, and posts 15 on a nonzero error, a network failure or a parse exception.
     */
    private void openUserPage(String uid) {
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        // my_uid is added only when an account is logged in; otherwise only the target uid is
        // sent.
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put("my_uid", AccountManager.getInstance().getUid());
        }
        ApiClient.getInstance().sendRequest(316, params,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (handler != null)
                            handler.obtainMessage(15).sendToTarget();
                        Log.i("tracker", "Track 333333 Fail");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            int error = response.getInt("error");
                            if (error == 0) {

                                JSONObject data = response.getJSONObject("data");
                                Message msg = handler.obtainMessage(14);
                                msg.obj = UserProfile.parse(data);
                                Log.i("tracker", "Track Share Success data:" + response);
                                if (handler != null) {
                                    msg.sendToTarget();
                                }
                            } else {
                                if (handler != null)
                                    handler.obtainMessage(15).sendToTarget();
                                Log.i("tracker", "Track 11111 Fail");
                                return;
                            }
                        } catch (Exception e) {
                            if (handler != null)
                                handler.obtainMessage(15).sendToTarget();
                            DebugLog.logError(e.getMessage());
                            Log.i("tracker", "Track 22222 Fail");
                            return;
                        }
                    }
                });
    }

    /**
     * Fetches a page of 20 partners through request 1306 and posts 3 with the parsed items, or 4
     * on any failure. With refresh true it starts at offset 0; otherwise it starts at the number
     * of partners already held.
     */
    private void loadPartners(boolean refresh) {
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        // Example: with 40 partners loaded, a paging call sends start=40 and limit=20, asking for
        // items 40 to 59.
        params.put("start", refresh ? "0" : partners.size() + "");
        params.put("limit", 20 + "");
        ApiClient.getInstance().sendRequest(1306, params,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (handler != null)
                            handler.obtainMessage(4).sendToTarget();
                        Log.i("tracker", "Track 33333 Fail");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            int error = response.getInt("error");
                            if (error == 0) {
                                if (handler != null) {
                                    int totalRice =
                                            response.getJSONObject("data").optInt("total_rest", 0);
                                    // This branch can only set hasRice; a total of zero leaves the
                                    // previous value in place.
                                    if (totalRice > 0) {
                                        hasRice = true;
                                        refreshGetRiceButton();
                                    }
                                    // Every field below is read before the message is sent, so a
                                    // missing share_arr or user_list_detail throws, posts 4
                                    // instead, and discards the whole page even if the list itself
                                    // parsed.
                                    Message msg = handler.obtainMessage(3);
                                    if (refresh) {
                                        msg.arg1 = 1;
                                    } else {
                                        msg.arg1 = 0;
                                    }
                                    // Missing never_invite defaults to 0, which makes the invite
                                    // button open InvitePartnerActivity.
                                    neverInviteCount = response.getJSONObject("data").optInt("never_invite", 0);
                                    msg.obj = RicePartnerItem.listFromJson(
                                            response.getJSONObject("data").getJSONArray("user_list_detail"));
                                    statsParam = response.getJSONObject("data").getJSONObject("share_arr").getString("stats_param");
                                    shareBean = ShareBean.parseBean(response.getJSONObject("data").getJSONObject("share_arr").getJSONObject("share"));
                                    msg.sendToTarget();
                                }

                                Log.i("tracker", "Track Share Success data:" + response);
                            } else {
                                if (handler != null) {
                                    // arg1 carries the server error code, but case 4 only
                                    // dismisses the loading state.
                                    Message msg = handler.obtainMessage(4);
                                    msg.arg1 = error;
                                    msg.sendToTarget();
                                }
                                Log.i("tracker", "Track 11111 Fail");
                                return;
                            }
                        } catch (Exception e) {
                            if (handler != null)
                                handler.obtainMessage(4).sendToTarget();
                            DebugLog.logError(e.getMessage());
                            Log.i("tracker", "Track 22222 Fail");
                            return;
                        }
                    }
                });
    }

    /**
     * Binds the title bar, the claim and invite buttons, the pull-to-refresh layout and the list.
     * It must run after setContentView and before the first load, because the handler and
     * callbacks use these views.
     */
    private void initViews() {
        Button backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText("米伙伴");
        swipeLayout = (MSwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);
        getRiceView = (TextView) findViewById(R.id.tv_get_rice);
        getRiceView.setOnClickListener(this);
        inviteView = (TextView) findViewById(R.id.tv_invite);
        inviteView.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount includes the header and footer, so the footer is the last position.
                    // Example: 5 adapter rows plus header and footer give count 7, and paging
                    // starts when position 6 is visible and scrolling stops.
                    if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1)) {
                        if (!endReached) {
                            loadPartners(false);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        headView = getLayoutInflater().inflate(R.layout.ricepartner_head, null);
        footView = getLayoutInflater().inflate(R.layout.ricepartner_foot, null);
        // Header and footer are added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headView);
        listView.addFooterView(footView);
        // The adapter receives the handler so that row taps come back as message 18.
        adapter = new RicePartnerAdapter(this, handler);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_get_rice:
                // Taps are ignored while hasRice is false; the button only changes colour, it is
                // never disabled.
                if (hasRice)
                    claimRice();
                break;
            case R.id.tv_invite:
                //如果没有未邀请的就跳转到邀请页面
                if (neverInviteCount == 0) {
                    startActivity(new Intent(RicePartnerActivity.this, InvitePartnerActivity.class));
                    break;
                }
                // Reached only when neverInviteCount is nonzero; it uses the shareBean from the
                // last successful load.
                SocialShare.showShareDialog(shareBean, RicePartnerActivity.this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ricepartner_activity);
        initViews();
        // The first load passes false, but partners is still empty, so it also starts at offset 0.
        loadPartners(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are removed, and handler is nulled so that callbacks testing it stop
        // posting.
        HandlerUtils.removeAllMessages(handler);
        handler = null;
        LoadingDialog.dismissLoading();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reports the share through uploadShareStats only when SocialShare's share type is not -1.
     */
    public void onEventMainThread(ShareTypeState e) {
        if (SocialShare.getShareType() != -1) {
            uploadShareStats(SocialShare.getCurrentChannelName());
        }
    }

    /**
     * Same check as the share event, but reports through uploadInviteStats.
     */
    public void onEventMainThread(ShareTypeEvent e) {
        if (SocialShare.getShareType() != -1) {
            uploadInviteStats(SocialShare.getCurrentChannelName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so share events are handled only while the
        // screen is in front.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from offset 0, replacing the list when the response arrives.
        loadPartners(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Sends share statistics through request 1702 with the channel name and the statsParam from
     * the last load. The result is only read, and failures are only logged, so nothing on screen
     * changes.
     */
    private void uploadShareStats(String shareChannels) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "ricepartner");
        params.put("s_sc", shareChannels);
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("stats_param", statsParam);

        ApiClient.getInstance().sendRequest(1702, params,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.i("tracker", "Track Statistics upload Fail");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            response.getInt("error");
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Shows the active background when hasRice is true and the grey one otherwise; it is called
     * after every change to hasRice.
     */
    private void refreshGetRiceButton() {
        if (hasRice) {
            getRiceView.setBackgroundResource(R.drawable.round_button_orange1);
        } else {
            getRiceView.setBackgroundResource(R.drawable.round_button_gray5);
        }
    }

    /**
     * Sends invite statistics through request 1703 with the same parameters as uploadShareStats;
     * the outcome is only logged.
     */
    private void uploadInviteStats(String shareChannels) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "ricepartner");
        params.put("s_sc", shareChannels);
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("stats_param", statsParam);
        params.put("module", "ricepartner");

        ApiClient.getInstance().sendRequest(1703, params,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.i("tracker", "Track Statistics upload Fail");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            response.getInt("error");
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Claims rice through request 1307. On error 0 it posts 5 with data.rice in arg1, which the
     * handler shows in a toast before reloading; otherwise it posts 6 with the error code, or with
     * 0 on a network failure or parse exception.
     */
    private void claimRice() {
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(1307, params,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (handler != null) {
                            handler.obtainMessage(6).sendToTarget();
                        }
                        Log.i("tracker", "Track 33333 Fail");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            int errorcode = response.getInt("error");
                            if (errorcode == 0) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(5);
                                    msg.arg1 = response.getJSONObject("data").getInt("rice");
                                    msg.sendToTarget();
                                }
                                Log.i("tracker", "Track Share Success data:" + response);
                            } else {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(6);
                                    msg.arg1 = errorcode;
                                    msg.sendToTarget();
                                }
                                Log.i("tracker", "Track 11111 Fail");
                                return;
                            }
                        } catch (Exception e) {
                            if (handler != null) {
                                handler.obtainMessage(6).sendToTarget();
                            }
                            DebugLog.logError(e.getMessage());
                            Log.i("tracker", "Track 22222 Fail");
                            return;
                        }
                    }
                });
    }
}
