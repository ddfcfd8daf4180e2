/*
 * Shows a user's follows and fans as two paged, pull-to-refresh lists that share one
 * FriendPanelAdapter, which is pointed at one tab's list or the other whenever the tab changes.
 * Each page request goes through ApiClient, and its callback posts a message to MessageHandler,
 * which updates the lists, the footer state controllers and the tab header on the main thread.
 * Per-tab timestamps let only the latest paging request's response apply, while refresh responses
 * always apply. Tapping a row opens an institution or fetches a user profile first. MSG_FOLLOW
 * messages carrying a FriendItem become follow or unfollow requests, and their results update the
 * matching row.
 */
package com.dalmetia.ricedonate.im.info.page;

import de.greenrobot.event.EventBus;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.storage.cache.DataCache;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.im.info.controller.FriendPanelAdapter;
import com.dalmetia.ricedonate.im.info.controller.FriendPanelAdapter.FriendItem;
import com.dalmetia.ricedonate.im.info.controller.SharePanelAdapter;
import com.dalmetia.ricedonate.im.info.controller.SharePanelAdapter.ShareItem;
import com.dalmetia.ricedonate.im.info.model.FriendProfile;
import com.dalmetia.ricedonate.im.info.model.FriendProfile.UserProfileList;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for one user's follows and fans. The user id must come in the intent, or the activity
 * closes at once.
 */
public class FriendsActivity extends MBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set to null in onDestroy, so any callback that checks it before posting sends nothing after
     * the activity is destroyed.
     */
    private Handler handler = new MessageHandler(this);
    private MSwipeRefreshLayout followsSwipeLayout, fansSwipeLayout;
    /**
     * True while the follows tab is shown. It decides which list, loading flag, end flag and
     * footer controller the shared methods work on.
     */
    private boolean showFollows = true;
    private View followsFooter, fansFooter;
    private ListView followsList, fansList;
    /**
     * A single adapter serves both ListViews. updateTabs swaps its items between followsItems and
     * fansItems.
     */
    private FriendPanelAdapter adapter;
    /**
     * Pages gathered so far for each tab. A list's size is the start offset of that tab's next
     * paging request.
     */
    private List<FriendItem> followsItems = new ArrayList<FriendItem>();
    private List<FriendItem> fansItems = new ArrayList<FriendItem>();
    private String userId;
    /**
     * Set once a page returns fewer than 10 users, which stops scroll-triggered loads for that
     * tab. onRefresh clears the flag again.
     */
    private boolean followsEnd = false, fansEnd = false;
    /**
     * True while a tab's request is in flight, which blocks another scroll-triggered load.
     * finishLoading clears it when the handler receives the result.
     */
    private boolean followsLoading = false, fansLoading = false;
    private StateViewController fansState, followsState;
    /**
     * True when the list is the signed-in user's own, read from the intent. It gates the
     * add-friend button, the new-fans mark and the no-data prompt with its action.
     */
    private boolean isShowMyself;
    private TextView followsTab, fansTab;
    private View contentRoot;
    private View newFansMark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_main_page);
        Intent intent = getIntent();
        // Only a present, non-empty user id counts as valid. Otherwise the activity finishes
        // before any view setup or request.
        boolean valid = false;
        if (intent.hasExtra("intent_key_userid")) {
            userId = intent.getStringExtra("intent_key_userid");
            showFollows = intent.getBooleanExtra("intent_key_is_show_follow", true);
            isShowMyself = intent.getBooleanExtra("intent_key_is_show_myself", false);
            if (!TextUtils.isEmpty(userId)) {
                valid = true;
            }
        }
        if (!valid) {
            ToastUtil.showMessage("抱歉，参数错误");
            finish();
        } else {
            // Both tabs start with paging allowed and marked as loading. loadBothTabs then asks
            // for the first page of each.
            followsEnd = false;
            followsLoading = true;
            fansEnd = false;
            fansLoading = true;
            initViews();
            updateTabs();
            // The adapter exists only once initViews has run, so the handler can only be attached
            // after that call.
            adapter.setHandler(handler);
            loadBothTabs();
            // Registered only on the valid path, and unregistered in onDestroy.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the first page of the visible tab on every resume, including the first resume
        // after onCreate's loadBothTabs. Because this is a refresh, it resets that tab's
        // timestamp, so the earlier non-refresh response for the tab is dropped, and this result
        // replaces the list instead of being appended.
        loadCurrentTab(true);
    }

    /**
     * Wires every view once. It must run before updateTabs or any load, because those use the
     * swipe layouts, footer controllers and adapter created here.
     */
    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("好友列表");
        ((ImageButton) findViewById(R.id.btn_right)).setImageResource(R.drawable.ic_add_friend);
        // The add-friend button is made visible only on one's own list. Otherwise it keeps its
        // visibility from the layout.
        if (isShowMyself) {
            findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
        }

        newFansMark = findViewById(R.id.iv_new_fans_mark);

        // A separate list of invite options. Tapping a row passes its position to shareInvite.
        inviteList = (ListView) findViewById(R.id.lv_list);
        inviteList.setHeaderDividersEnabled(false);
        inviteList.setFooterDividersEnabled(false);

        inviteOptions = new ArrayList<SharePanelAdapter.ShareItem>();
        inviteOptions.add(new SharePanelAdapter.ShareItem(R.drawable.social_ic_sina_weibo, "邀请新浪微博好友"));
        inviteOptions.add(new SharePanelAdapter.ShareItem(R.drawable.social_ic_weixin, "邀请微信好友"));
        inviteOptions.add(new SharePanelAdapter.ShareItem(R.drawable.social_ic_timeline, "分享到朋友圈"));
        inviteOptions.add(new SharePanelAdapter.ShareItem(R.drawable.social_ic_qq, "邀请QQ好友"));
        inviteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (position >= 0 && position < 5) {
                    shareInvite(position);
                }
            }

        });

        contentRoot = findViewById(R.id.ll_content_root);

        followsTab = (TextView) findViewById(R.id.tv_follows);
        fansTab = (TextView) findViewById(R.id.tv_fans);
        findViewById(R.id.rl_follows).setOnClickListener(this);
        findViewById(R.id.rl_fans).setOnClickListener(this);

        followsSwipeLayout = (MSwipeRefreshLayout) findViewById(R.id.follows_swipe_layout);
        followsSwipeLayout.setOnRefreshListener(this);
        fansSwipeLayout = (MSwipeRefreshLayout) findViewById(R.id.fans_swipe_layout);
        fansSwipeLayout.setOnRefreshListener(this);
        // The fans layout starts hidden. updateTabs then sets the final visibility of both layouts
        // from showFollows.
        fansSwipeLayout.setVisibility(View.GONE);

        followsList = (ListView) findViewById(R.id.lv_follows_list);
        followsList.setHeaderDividersEnabled(false);
        followsList.setFooterDividersEnabled(false);
        fansList = (ListView) findViewById(R.id.lv_fans_list);
        fansList.setHeaderDividersEnabled(false);
        fansList.setFooterDividersEnabled(false);
        // Each list gets its own footer, and each footer its own StateViewController, which shows
        // loading, error, no-data or finished state under that list.
        followsFooter = getLayoutInflater().inflate(R.layout.common_footer, null);
        fansFooter = getLayoutInflater().inflate(R.layout.common_footer, null);
        followsList.addFooterView(followsFooter);
        fansList.addFooterView(fansFooter);
        followsState = new StateViewController(followsFooter);
        fansState = new StateViewController(fansFooter);
        // Both lists use the same adapter, starting with an empty list until updateTabs supplies
        // the current tab's items.
        adapter = new FriendPanelAdapter(this);
        adapter.setItems(new ArrayList<FriendItem>());
        followsList.setAdapter(adapter);
        fansList.setAdapter(adapter);
        // Shared by both lists. When scrolling stops with the last row on screen, it loads the
        // next page of the current tab. It skips the load if that tab has ended, is already
        // loading, or has a footer that is not in NORMAL state.
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount includes the footer row, so this holds when the footer is visible.
                    if ((view.getLastVisiblePosition() == view.getCount() - 1)) {
                        if (showFollows) {
                            if (!followsEnd && !followsLoading && followsState.getState() == StateViewController.State.NORMAL) {
                                inviteList.setSelection(view.getCount() - 1);
                                loadCurrentTab(false);
                            }
                        } else {
                            if (!fansEnd && !fansLoading && fansState.getState() == StateViewController.State.NORMAL) {
                                inviteList.setSelection(view.getCount() - 1);
                                loadCurrentTab(false);
                            }
                        }
                    }
                }
            }
        };
        followsList.setOnScrollListener(scrollListener);
        fansList.setOnScrollListener(scrollListener);
        followsList.setOnItemClickListener(this);
        fansList.setOnItemClickListener(this);
    }

    /**
     * Starts a load for the visible tab only. A refresh asks from offset 0 and replaces the list;
     * otherwise it asks from the current item count and appends.
     */
    private void loadCurrentTab(boolean refresh) {
        if (showFollows) {
            followsLoading = true;
            // The footer shows the loading state while the request is in flight.
            followsState.show();
            followsState.showDefaultLoading(activity);
            if (!refresh) {
                followsState.showDefaultLoading(activity);
            }
            requestFriendList(refresh, true);
        } else {
            fansLoading = true;
            fansState.show();
            fansState.showDefaultLoading(activity);
            if (!refresh) {
                fansState.showDefaultLoading(activity);
            }
            requestFriendList(refresh, false);
        }
    }

    /**
     * Requests the first page of both tabs as non-refresh loads from their current sizes. Those
     * sizes are 0 right after onCreate, so each result is appended to an empty list.
     */
    private void loadBothTabs() {
        followsLoading = true;
        followsState.show();
        followsState.showDefaultLoading(activity);
        requestFriendList(false, true);
        fansLoading = true;
        fansState.show();
        fansState.showDefaultLoading(activity);
        requestFriendList(false, false);
    }

    /**
     * Stops both swipe indicators whichever tab finished, because the user may have pulled either
     * one. It clears only the finished tab's loading flag and footer.
     */
    private void finishLoading(boolean follow) {
        if (follow) {
            followsLoading = false;
            // Only one swipe layout is visible at a time, but stopping both covers a refresh
            // started before a tab switch.
            followsSwipeLayout.setRefreshing(false);
            fansSwipeLayout.setRefreshing(false);
            followsState.hideFinish();
        } else {
            fansLoading = false;
            followsSwipeLayout.setRefreshing(false);
            fansSwipeLayout.setRefreshing(false);
            fansState.hideFinish();
        }
    }

    /**
     * Pull-to-refresh for the visible tab. Clearing the end flag lets paging resume after the
     * refresh. If a load is in flight, zeroing its timestamp means that load's response no longer
     * matches, unless it was itself a refresh.
     */
    @Override
    public void onRefresh() {
        if (showFollows) {
            if (followsLoading) {
                followsRequestTime = 0;
                followsState.showDefaultLoading(activity);
            }
            followsEnd = false;
            loadCurrentTab(true);
        } else {
            if (fansLoading) {
                fansRequestTime = 0;
                fansState.showDefaultLoading(activity);
            }
            fansEnd = false;
            loadCurrentTab(true);
        }
    }

    /**
     * Send time of each tab's latest list request. A callback compares its captured time with
     * these to tell whether a newer request has replaced it.
     */
    private long followsRequestTime, fansRequestTime;

    /**
     * Sends one page request for either tab. For example, with 20 follows loaded, a paging call
     * sends start=20 and limit=10, while a refresh sends start=0. The callback parses the response
     * and posts success with a UserProfileList, where arg1=1 marks a refresh, or posts the tab's
     * failure message.
     */
    private void requestFriendList(boolean refresh, boolean isFollow) {
        long curTime;
        // The time is recorded before sending, so a response can be matched against the newest
        // request of its tab.
        if (isFollow) {
            curTime = System.currentTimeMillis();
            followsRequestTime = curTime;
        } else {
            curTime = System.currentTimeMillis();
            fansRequestTime = curTime;
        }
        final long requestTime = curTime;
        HashMap<String, String> params = new HashMap<String, String>();
        if (refresh) {
            params.put("start", String.valueOf("0"));
        } else {
            if (isFollow) {
                params.put("start", String.valueOf(followsItems.size()));
            } else {
                params.put("start", String.valueOf(fansItems.size()));
            }
        }
        params.put("limit", String.valueOf(10));
        params.put("my_uid", AccountManager.getInstance().getUid());
        params.put("uid", userId);
        // The request code picks the list: 1301 for follows, 1302 for fans.
        int code = isFollow ? 1301 : 1302;
        ApiClient.getInstance().sendRequest(code, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // responses of superseded paging requests are ignored, refreshes always apply
                if (refresh ||
                        ((isFollow && requestTime == followsRequestTime) ||
                                (!isFollow && requestTime == fansRequestTime))) {
                    Log.i("jsmith", "Track 33333 Fail");
                    if (handler != null) {
                        Message msg = isFollow ? handler.obtainMessage(MSG_LIST_FOLLOW_FAIL) : handler.obtainMessage(MSG_LIST_FAN_FAIL);
                        msg.sendToTarget();
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Same staleness rule as onFailure. A superseded paging response posts nothing, so
                // the footer stays as the newer request set it.
                if (refresh ||
                        ((isFollow && requestTime == followsRequestTime) ||
                                (!isFollow && requestTime == fansRequestTime))) {
                    try {
                        // A non-zero error, a missing field or a parse error each end in the tab's
                        // failure message.
                        int error = response.getInt("error");
                        if (error == 0) {
                            // The page's users are read from data.user_list and parsed into a
                            // UserProfileList before posting.
                            JSONArray array = response.getJSONObject("data").getJSONArray("user_list");
                            if (handler != null) {
                                Message msg = isFollow ? handler.obtainMessage(MSG_LIST_FOLLOW_SUCCESS) : handler.obtainMessage(MSG_LIST_FAN_SUCCESS);
                                msg.obj = UserProfileList.parse(array);
                                // arg1=1 tells the handler to clear the tab's list before adding
                                // this page.
                                if (refresh) {
                                    msg.arg1 = 1;
                                }
                                msg.sendToTarget();
                            }
                            Log.i("jsmith", "Track Share Success data:" + response);
                        } else {
                            Log.i("jsmith", "Track 11111 Fail");
                            if (handler != null) {
                                Message msg = isFollow ? handler.obtainMessage(MSG_LIST_FOLLOW_FAIL) : handler.obtainMessage(MSG_LIST_FAN_FAIL);
                                msg.sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        Log.i("jsmith", "Track 22222 Fail");
                        if (handler != null) {
                            Message msg = isFollow ? handler.obtainMessage(MSG_LIST_FOLLOW_FAIL) : handler.obtainMessage(MSG_LIST_FAN_FAIL);
                            msg.sendToTarget();
                        }
                    }
                }
            }

        });
    }

    /**
     * Redraws the tab header and points the adapter at the visible tab's list. The follow button
     * is hidden on the follows tab and shown on the fans tab.
     */
    private void updateTabs() {
        boolean hasUnread = false;
        // UnreadManager is asked about the friend key only on one's own list, so others' lists
        // never show the new-fans mark.
        if (isShowMyself && UnreadManager.getInstance().hasUnread("friend")) {
            hasUnread = true;
        }
        if (hasUnread) {
            newFansMark.setVisibility(View.VISIBLE);
        } else {
            newFansMark.setVisibility(View.INVISIBLE);
        }

        contentRoot.setVisibility(View.VISIBLE);
        if (showFollows) {
            followsTab.setTextColor(Color.parseColor("#F16400"));
            fansTab.setTextColor(Color.parseColor("#959595"));
            followsSwipeLayout.setVisibility(View.VISIBLE);
            fansSwipeLayout.setVisibility(View.GONE);
            adapter.setItems(followsItems);
            adapter.hideFollowButton = true;

            if (isShowMyself && followsItems.size() == 0 && followsEnd) {
                contentRoot.setVisibility(View.VISIBLE);
            }
        } else {
            followsTab.setTextColor(Color.parseColor("#959595"));
            fansTab.setTextColor(Color.parseColor("#F16400"));
            followsSwipeLayout.setVisibility(View.GONE);
            fansSwipeLayout.setVisibility(View.VISIBLE);
            adapter.setItems(fansItems);
            adapter.hideFollowButton = false;
        }
        // Needed after swapping items so the visible list redraws with the new tab's rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Tab clicks only flip showFollows and redraw. They send no request, so each tab shows
        // what it has already loaded.
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            break;
            case R.id.btn_right: {
                startActivity(new Intent(this, InviteActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            break;
            case R.id.rl_follows: {
                showFollows = true;
                updateTabs();
            }
            break;
            case R.id.rl_fans: {
                showFollows = false;
                updateTabs();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Created as a field initializer, so it is bound to the thread that builds the activity, and
     * every list and follow result is applied on that thread.
     */
    private class MessageHandler extends Handler {
        private WeakReference<FriendsActivity> activityRef;

        MessageHandler(FriendsActivity activity) {
            activityRef = new WeakReference<FriendsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference means the activity is gone, so the message is dropped.
            FriendsActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }
            switch (msg.what) {
                case MSG_LIST_FOLLOW_SUCCESS: {
                    finishLoading(true);
                    // An obj that is not a UserProfileList leaves the list, footer and tabs
                    // untouched apart from finishLoading.
                    if (msg.obj != null && msg.obj instanceof UserProfileList) {
                        UserProfileList profileList = (UserProfileList) msg.obj;
                        // A page shorter than the limit of 10 marks the tab as ended. For example,
                        // 7 returned users means no more pages are requested on scroll.
                        if (profileList.users.size() < 10) {
                            followsEnd = true;
                            followsState.hideFinish();
                        }
                        // A refresh replaces the list; a paging result appends to it.
                        if (msg.arg1 == 1) {
                            followsItems.clear();
                        }
                        followsItems.addAll(FriendItem.fromList(profileList));
                        // An empty tab shows the no-data prompt with its action only on one's own
                        // list. Other lists just hide the footer.
                        if (followsItems.size() == 0) {
                            if (isShowMyself) {
                                followsState.showNoData("去找小伙伴吧!", R.drawable.bg_friend_mai_page_no_annotation, true);
                            } else {
                                followsState.hideFinish();
                            }
                        }
                        // Redraws the tabs, which also reattaches the adapter to the visible tab's
                        // list and notifies it.
                        updateTabs();
                    }
                }
                break;
                case MSG_LIST_FOLLOW_FAIL: {
                    finishLoading(true);
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    // Sets the footer's error state. The scroll listener only starts paging while
                    // the footer is in NORMAL state.
                    followsState.showDefaultError();
                }
                break;
                case MSG_LIST_FAN_SUCCESS: {
                    finishLoading(false);
                    if (msg.obj != null && msg.obj instanceof UserProfileList) {
                        UserProfileList profileList = (UserProfileList) msg.obj;
                        if (profileList.users.size() < 10) {
                            fansEnd = true;
                            fansState.hideFinish();
                        }
                        if (msg.arg1 == 1) {
                            fansItems.clear();
                        }
                        List<FriendItem> items = FriendItem.fromList(profileList);
                        fansItems.addAll(items);
                        if (fansItems.size() == 0) {
                            if (isShowMyself) {
                                fansState.showNoData("去找小伙伴吧!", R.drawable.bg_friend_mai_page_no_annotation, true);
                            } else {
                                fansState.hideFinish();
                            }
                        }
                        updateTabs();
                    }
                }
                break;
                case MSG_LIST_FAN_FAIL: {
                    finishLoading(false);
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    fansState.showDefaultError();
                }
                break;
                // Toggles the follow state of a row. A followed user is unfollowed; otherwise the
                // user is followed, unless AccountManager reports a special user, who only gets a
                // toast.
                case MSG_FOLLOW: {
                    if (msg.obj != null && msg.obj instanceof FriendItem) {
                        FriendItem item = (FriendItem) msg.obj;
                        if (item.followed) {
                            unfollowUser(item.friend.uid);
                        } else {
                            if (!AccountManager.getInstance().isSpecialUser()) {
                                followUser(item.friend.uid);
                            } else {
                                ToastUtil.showMessage("游客无法关注，快去注册吧！");
                            }
                        }
                    }
                }
                break;
                case MSG_UFOLLOW_SUCCESS: {
                    // Dismisses the loading dialog that unfollowUser showed, on both success and
                    // failure.
                    LoadingDialog.dismissLoading();
                    if (msg.obj != null && msg.obj instanceof String) {
                        String uid = (String) msg.obj;
                        // arg1 records which tab was shown when the request was sent, so the
                        // result updates the row in that tab's list even after a tab switch. Only
                        // the first row with a matching uid is changed.
                        List<FriendItem> items = msg.arg1 == 1 ? followsItems : fansItems;
                        for (FriendItem item : items) {
                            if (item.friend.uid.equals(uid)) {
                                FriendProfile userDataBase = item.friend;
                                item.followed = false;
                                // Both the item flag and its FriendProfile's follow field are set,
                                // so the two agree when the adapter redraws.
                                userDataBase.follow = false;
                                item.highlighted = true;
                                adapter.notifyDataSetChanged();
                                ToastUtil.showMessage("取消成功");
                                // ProgramState's info count is decremented on unfollow here and
                                // incremented on follow below.
                                ProgramState.decrementInfoCount();
                                break;
                            }
                        }
                    }
                }
                break;
                case MSG_UFOLLOW_FAIL: {
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                }
                break;
                case MSG_FOLLOW_SUCCESS: {
                    LoadingDialog.dismissLoading();
                    if (msg.obj != null && msg.obj instanceof String) {
                        String uid = (String) msg.obj;
                        List<FriendItem> items = msg.arg1 == 1 ? followsItems : fansItems;
                        for (FriendItem item : items) {
                            if (item.friend.uid.equals(uid)) {
                                FriendProfile userDataBase = item.friend;
                                item.followed = true;
                                userDataBase.follow = true;
                                // arg2 carries follow_status from the response's data object.
                                item.friend.followStatus = msg.arg2;
                                item.highlighted = false;
                                adapter.notifyDataSetChanged();
                                ToastUtil.showMessage("关注成功");
                                ProgramState.incrementInfoCount();
                                break;
                            }
                        }
                    }
                }
                break;
                case MSG_FOLLOW_FAIL: {
                    LoadingDialog.dismissLoading();
                    // Certain server error codes get their own message. Any other value, including
                    // the default 0 sent on network or parse failure, gets the network message.
                    if (msg.arg1 == 15002) {
                        ToastUtil.showMessage("不能关注你自己");
                    } else if (msg.arg1 == 15011) {
                        ToastUtil.showMessage("由于对方的设置，你不能关注他");
                    } else {
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                    }
                }
                break;
                // Hands the parsed profile to UserMainActivity through DataCache, putting only the
                // cache id in the intent.
                case MSG_SUCCESS: {
                    LoadingDialog.dismissLoading();
                    if (msg.obj == null || !(msg.obj instanceof UserProfile)) {
                        return;
                    }
                    // activity comes from the weak reference, which was checked for null at the
                    // top of handleMessage.
                    Intent intent = new Intent(activity, UserMainActivity.class);
                    intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
                case MSG_FAIL: {
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("用户数据获取错误");
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearHandler();
        }
        if (handler != null) {
            // Queued messages are removed and the handler is set to null, so callbacks that check
            // it after destruction post nothing.
            handler.removeMessages(MSG_UFOLLOW_SUCCESS);
            handler.removeMessages(MSG_UFOLLOW_FAIL);
            handler.removeMessages(MSG_FOLLOW_SUCCESS);
            handler.removeMessages(MSG_FOLLOW_FAIL);
            handler.removeMessages(MSG_SUCCESS);
            handler.removeMessages(MSG_FAIL);
            handler.removeMessages(MSG_FOLLOW);
            HandlerUtils.removeAllMessages(handler);
            handler = null;
        }
        LoadingDialog.dismissLoading();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    // share

    private ListView inviteList;
    private List<ShareItem> inviteOptions;

    /**
     * Fills a ShareInfo with the invite title, image URL, page URL and summary.
     */
    private void shareInvite(int which) {
        final ShareInfo shareInfo = new ShareInfo();
        shareInfo.title = "快来下载善行吧！";
        shareInfo.imgUrl = "http://img.app.example/message/icon.png";
        shareInfo.url = "http://www.app.example";
        shareInfo.summary = "善行提倡“健康生活，快乐公益”的健康方式，通过健康功能即可轻松帮助别人，是国内第一的公益APP。";

    }

    // pop user_detail activity

    private static final int MSG_SUCCESS = 14;
    private static final int MSG_FAIL = 15;
    /**
     * Send time of the latest profile request. Cancelling the loading dialog sets it to 0, so that
     * request's late response matches nothing.
     */
    private long userRequestTime;

    /**
     * Fetches a user's profile with request 316 while a cancellable loading dialog is shown. A
     * matching success posts MSG_SUCCESS with the parsed UserProfile; any other outcome posts
     * MSG_FAIL.
     */
    private void openUserProfile(final String id) {
        LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                userRequestTime = 0;
            }
        });
        // requestTime is captured by the callback below and compared with the field when the
        // response arrives.
        final long requestTime = System.currentTimeMillis();
        userRequestTime = requestTime;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", id);
        params.put("my_uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Only the latest uncancelled request reports back. For example, tapping two users
                // quickly leaves only the second user's result.
                if (requestTime == userRequestTime) {
                    if (handler != null) {
                        handler.obtainMessage(MSG_FAIL).sendToTarget();
                    }
                    Log.i("jsmith", "Track 333333 Fail");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (requestTime == userRequestTime) {
                    try {
                        int error = response.getInt("error");
                        if (error == 0) {
                            JSONObject userData = response.getJSONObject("data");
                            Message msg = handler.obtainMessage(MSG_SUCCESS);
                            msg.obj = UserProfile.parse(userData);
                            Log.i("jsmith", "Track Share Success data:" + response);
                            if (handler != null) {
                                msg.sendToTarget();
                            }
                        } else {
                            if (handler != null) {
                                handler.obtainMessage(MSG_FAIL).sendToTarget();
                            }
                            Log.i("jsmith", "Track 11111 Fail");
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (handler != null) {
                            handler.obtainMessage(MSG_FAIL).sendToTarget();
                        }
                        Log.i("jsmith", "Track 22222 Fail");
                    }
                }
            }
        });
    }

    // follow

    private static final int MSG_FOLLOW = 1000;
    private static final int MSG_UFOLLOW_SUCCESS = 62;
    private static final int MSG_UFOLLOW_FAIL = 63;
    private static final int MSG_FOLLOW_SUCCESS = 60;
    private static final int MSG_FOLLOW_FAIL = 61;

    /**
     * Sends request 1304 so the current account stops following uid. The tab in view at call time
     * travels as arg1, so the success branch searches the right list.
     */
    private void unfollowUser(final String uid) {
        // Captured now because showFollows can change before the response arrives.
        final boolean addToFollow = showFollows;
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("follow_uid", uid);
        ApiClient.getInstance().sendRequest(1304, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (handler != null) {
                    handler.obtainMessage(MSG_UFOLLOW_FAIL).sendToTarget();
                }
                Log.i("jsmith", "Track 33333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int error = response.getInt("error");
                    if (error == 0) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(MSG_UFOLLOW_SUCCESS);
                            msg.obj = uid;
                            msg.arg1 = addToFollow ? 1 : 0;
                            msg.sendToTarget();
                        }
                        Log.i("jsmith", "Track Share Success data:" + response);
                    } else {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(MSG_UFOLLOW_FAIL);
                            // The server's error code is passed along, though MSG_UFOLLOW_FAIL
                            // shows the same message whatever the code.
                            msg.arg1 = error;
                            msg.sendToTarget();
                        }
                        Log.i("jsmith", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null) {
                        handler.obtainMessage(MSG_UFOLLOW_FAIL).sendToTarget();
                    }
                    Log.i("jsmith", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * Works like unfollowUser but sends request 1303. Success also returns follow_status, passed
     * as arg2, and server errors pass their code in arg1 for MSG_FOLLOW_FAIL to pick a message.
     */
    private void followUser(final String uid) {
        final boolean addToFollow = showFollows;
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("follow_uid", uid);
        ApiClient.getInstance().sendRequest(1303, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (handler != null) {
                    handler.obtainMessage(MSG_FOLLOW_FAIL).sendToTarget();
                }
                Log.i("jsmith", "Track 33333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int error = response.getInt("error");
                    if (error == 0) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(MSG_FOLLOW_SUCCESS);
                            msg.obj = uid;
                            msg.arg1 = addToFollow ? 1 : 0;
                            // If data or follow_status is missing, this throws before the message
                            // is sent, and the catch reports a follow failure even though error
                            // was 0.
                            msg.arg2 = response.getJSONObject("data").getInt("follow_status");
                            msg.sendToTarget();
                        }
                        Log.i("jsmith", "Track Share Success data:" + response);
                    } else {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(MSG_FOLLOW_FAIL);
                            msg.arg1 = error;
                            msg.sendToTarget();
                        }
                        Log.i("jsmith", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null) {
                        handler.obtainMessage(MSG_FOLLOW_FAIL).sendToTarget();
                    }
                    Log.i("jsmith", "Track 22222 Fail");
                }
            }
        });
    }

    // list

    private static final int MSG_LIST_FOLLOW_SUCCESS = 64;
    private static final int MSG_LIST_FOLLOW_FAIL = 65;
    private static final int MSG_LIST_FAN_SUCCESS = 66;
    private static final int MSG_LIST_FAN_FAIL = 67;

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // A footer tap gives a position equal to the item count, so the size checks below leave
        // item null and nothing opens.
        if (position >= 0) {
            FriendItem item = null;
            if (showFollows) {
                if (followsItems.size() > 0 && followsItems.size() > position) {
                    item = followsItems.get(position);
                }
            } else {
                if (fansItems.size() > 0 && fansItems.size() > position) {
                    item = fansItems.get(position);
                }
            }
            if (item != null) {
                // User type 22 opens through InstitutionNavigator. Every other type first loads
                // the user's profile.
                if(item.friend.userType == 22) {
                    InstitutionNavigator.getInstance().openRequest(this, item.friend.uid);
                } else {
                    openUserProfile(item.friend.uid);
                }
            }
        }
    }
}
