/*
 * Shows a paged list of friends who also donate to one project, fetched 20 at a time from API 21,
 * and opens a friend's profile or institution page when a row is tapped. Network callbacks do not
 * change the list themselves. Instead they post what codes to ActivityHandler: 3 for list data, 4
 * for a list error, 14 for profile data and 15 for a profile error. The adapter posts 18 with a
 * row position. The requestTime field is shared by both request kinds, so only the newest
 * request's response is acted on. loadState drives the footer through updateFooter, and once it is
 * FINISH, loadMore stops asking for pages.
 */
package com.dalmetia.ricedonate.program.page.donatefriend;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class DonateFriendActivity extends MBaseActivity implements View.OnClickListener {
    /**
     * Read from the project_id intent extra in onCreate; it is 0 when the extra is absent.
     */
    private int projectId;
    private View footerView;
    private StateViewController footer;
    private ListView listView;
    /**
     * Paging state: NORMAL while more pages may follow, FINISH after a page shorter than 20, and
     * ERROR after a failed list request.
     */
    private StateViewController.State loadState = StateViewController.State.NORMAL;
    private DonateFriendAdapter adapter;
    /**
     * Every friend loaded so far. The adapter is handed this same list, and its size is the start
     * offset of the next page.
     */
    private List<FriendItem> friends = new ArrayList<FriendItem>();
    private boolean firstResume = true;
    /**
     * Replaced in onCreate and set to null in onDestroy. Callbacks check it for null before
     * posting, so responses after destroy post nothing.
     */
    private Handler handler = new ActivityHandler(this);
    /**
     * Start time of the newest request, shared by loadFriends and loadUserInfo. Each callback
     * compares it with its own captured start and ignores the response when they differ. Example:
     * friends requested at 1000 and then a profile at 1500 leaves 1500 here, so the friends
     * response, carrying 1000, is dropped.
     */
    private long requestTime;

    /**
     * Page 0 asks from offset 0; any other page asks from the number of friends already held. For
     * example, holding 40 friends gives start 40 with limit 20.
     */
    private void loadFriends(final int page) {
        LoadingDialog.showLoading(this);
        requestTime = System.currentTimeMillis();
        final long requestStart = requestTime;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("project_id", "" + projectId);

        if (page == 0) {
            params.put("start", "0");
        } else {
            params.put("start", "" + friends.size());
        }
        params.put("limit", "20");


        ApiClient.getInstance().sendRequest(21, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (requestStart != requestTime) {
                    return;
                }

                if (handler != null)
                    handler.obtainMessage(4).sendToTarget();
                Log.i("jdoe", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (requestStart != requestTime) {
                    return;
                }

                try {
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        Message handleMsg = handler.obtainMessage(3);
                        handleMsg.obj = FriendItem.parseList(data.getJSONArray("friend_also"));

                        // The title is set here directly from friend_count, while the page of
                        // items goes to the handler as what 3.
                        TextView title = (TextView) findViewById(R.id.title);
                        title.setText(data.getInt("friend_count") + " 个好友也在捐");

                        Log.i("jdoe", "Track Share Success data:" + response);
                        if (handler != null)
                            handleMsg.sendToTarget();
                    } else {
                        if (handler != null)
                            handler.obtainMessage(4).sendToTarget();
                        Log.i("jdoe", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null)
                        handler.obtainMessage(4).sendToTarget();
                    Log.i("jdoe", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * Fetches one user's profile through API 316, adding my_uid only for a logged-in account.
     * Cancelling the loading dialog sets requestTime to 0. That matches no captured start, so the
     * response that follows is ignored.
     */
    private void loadUserInfo(String uid) {
        LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                requestTime = 0;
            }
        });

        requestTime = System.currentTimeMillis();
        final long requestStart = requestTime;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put("my_uid", AccountManager.getInstance().getUid());
        }
        ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (requestStart != requestTime) {
                    return;
                }
                if (handler != null)
                    handler.obtainMessage(15).sendToTarget();
                Log.i("jdoe", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (requestStart != requestTime) {
                    return;
                }
                try {
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        Message handleMsg = handler.obtainMessage(14);
                        handleMsg.obj = UserProfile.parse(data);
                        Log.i("jdoe", "Track Share Success data:" + response);
                        if (handler != null) {
                            handleMsg.sendToTarget();
                        }
                    } else {
                        if (handler != null)
                            handler.obtainMessage(15).sendToTarget();
                        Log.i("jdoe", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null)
                        handler.obtainMessage(15).sendToTarget();
                    Log.i("jdoe", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * The title shows 0 until the first page reports friend_count. The single footer serves as
     * loading spinner, error view with a retry link, and end marker.
     */
    private void initViews() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("0 个好友也在捐");

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_list);
        footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
        footer = new StateViewController(footerView);
        footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Calls loadMore when scrolling stops with the last position visible. getCount
                // includes the footer view, so seeing the footer is what triggers it.
                if (i == SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // Created here but only attached to the list in onResume.
        adapter = new DonateFriendAdapter(this);
    }

    /**
     * Maps loadState onto the footer. NODATA shows the empty view with a blank title, FINISH hides
     * the footer, and NORMAL shows the spinner. ERROR shows the error view only while no friends
     * have loaded yet.
     */
    private void updateFooter() {
        if (loadState == StateViewController.State.NODATA) {
            footer.showNoDataWithTitle("");
        } else if (loadState == StateViewController.State.FINISH) {
            footer.hideFinish();
        } else if (loadState == StateViewController.State.NORMAL) {
            footer.showDefaultLoading(this.activity);
        } else if (loadState == StateViewController.State.ERROR) {
            if (friends.size() == 0) {
                footer.showDefaultError();
            } else {
                // 先移除页脚，500毫秒后再重新加上
                listView.removeFooterView(footerView);
                // The delayed task runs on the handler's Looper, and runOnUiThread then adds the
                // footer back on the UI thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.addFooterView(footerView);
                            }
                        });
                    }
                }, 500);
            }
        }
    }


    /**
     * Does nothing in FINISH or NODATA. From NORMAL or ERROR it returns to NORMAL, shows the
     * spinner and requests the page that starts at the current list size.
     */
    public void loadMore() {
        if (loadState == StateViewController.State.NODATA
                || loadState == StateViewController.State.FINISH) {
            return;
        }

        loadState = StateViewController.State.NORMAL;
        updateFooter();
        loadFriends(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_click_try_again_error:
                footer.showDefaultLoading(this.activity);
                loadFriends(0);
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.donate_friend_page);
        Intent intent = getIntent();
        projectId = intent.getIntExtra("project_id", 0);

        initViews();

        // The handler is rebuilt before the adapter receives it, so row taps post to this handler.
        handler = new ActivityHandler(this);
        adapter.setHandler(handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LoadingDialog.dismissLoading();

        // Drops queued messages and detaches the adapter's handler, so neither pending nor later
        // row taps reach the activity.
        HandlerUtils.removeAllMessages(handler);
        handler = null;
        adapter.clearHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first resume starts loading. Later resumes just rebind the list and redraw from
        // the friends already held.
        if (firstResume) {
            footer.showDefaultLoading(this.activity);
            firstResume = false;
            loadFriends(0);
        }

        listView.setAdapter(adapter);
        updateFooter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Built on the main thread, so it handles messages there. It holds the activity weakly and
     * ignores messages once the activity has been collected.
     */
    private class ActivityHandler extends Handler {
        private WeakReference<DonateFriendActivity> activityRef;

        ActivityHandler(DonateFriendActivity activity) {
            activityRef = new WeakReference<DonateFriendActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DonateFriendActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 3:
                    LoadingDialog.dismissLoading();
                    List<FriendItem> list = (List<FriendItem>) msg.obj;
                    // A page shorter than the limit of 20 marks the end. For example, 13 items set
                    // FINISH, while exactly 20 keep the state, so reaching the footer asks for the
                    // next offset.
                    if (list.size() < 20) {
                        //数据到此结束
                        loadState = StateViewController.State.FINISH;
                    }
                    friends.addAll(list);
                    // Hands over the same accumulated friends list each time.
                    adapter.setItems(friends);
                    adapter.notifyDataSetChanged();
                    updateFooter();
                    break;
                case 4:
                    LoadingDialog.dismissLoading();
                    loadState = StateViewController.State.ERROR;
                    updateFooter();
                    break;
                case 14:
                    LoadingDialog.dismissLoading();
                    // A missing object or one that is not a UserProfile only closes the dialog.
                    if (msg.obj == null || !(msg.obj instanceof UserProfile)) {
                        return;
                    }
                    Intent intent = new Intent(activity, UserMainActivity.class);
                    // The profile is stored in DataCache, and only the returned key travels in the
                    // intent under intent_key_datacache_id.
                    intent.putExtra("intent_key_datacache_id", DataCache.getInstance().store(msg.obj));
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                case 15:
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("用户数据获取错误");
                    break;
                case 18:
                    // arg1 is the row position posted by the adapter. userType 22 opens the
                    // institution page by uid; any other type first loads the profile through
                    // loadUserInfo.
                    int index = msg.arg1;
                    String uid = adapter.getItems().get(index).uid;
                    if (adapter.getItems().get(index).userType == 22) {
                        InstitutionNavigator.getInstance().openRequest(activity, uid);
                    } else {
                        loadUserInfo(uid);
                    }
                    break;
            }
        }
    }
}
