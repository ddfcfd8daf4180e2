/*
 * Shows a paged list of partner user profiles fetched through the API client, with a list footer
 * that shows loading, error, no-data and finished states. loadPartners sends a request with a
 * start offset and stamps it with requestTime. Its JSON callback turns the parsed result or any
 * failure into a message for PartnerHandler, which merges the profiles into partners and refreshes
 * the adapter on the main thread. The first onResume starts the initial load, reaching the end of
 * the list asks for the next page, and the footer's retry view reloads from zero; the same handler
 * also receives avatar-click messages and is cleared in onDestroy.
 */
package com.dalmetia.ricedonate.im.info.page;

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
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.im.info.controller.PartnerListAdapter;
import com.dalmetia.ricedonate.im.info.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.StateViewController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 公益伙伴
 */
public class DonateParnterActivity extends MBaseActivity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;

            // The footer's retry view restarts from the first page, so the reloaded result
            // replaces the whole list rather than appending to it.
            case R.id.tv_click_try_again_error:
                footer.showDefaultLoading(activity);
                loadPartners(0);
                break;
        }
    }

    private ListView listView;
    private PartnerListAdapter partnerAdapter;

    /**
     * Profiles gathered across pages: a type 0 load clears the list before adding, other types
     * append, and its size is the start offset of the next page.
     */
    private List<UserProfile> partners = new ArrayList<UserProfile>();

    /**
     * Set in onCreate and cleared by the first onResume, so coming back to this page later does
     * not reload it.
     */
    private boolean needsRefresh = true;

    private StateViewController footer;
    private View footerView;

    /**
     * Type 0 asks from offset 0 and later replaces the list; any other type asks from
     * partners.size(), e.g. 20 loaded profiles give start "20", and the results are appended.
     */
    private void loadPartners(final int type) {
        LoadingDialog.showLoading(this);

        // Each call overwrites requestTime and keeps its own copy, so only the callback of the
        // most recent request passes the requestId check; responses to older requests are dropped.
        requestTime = System.currentTimeMillis();
        final long requestId = requestTime;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        if (type == 0) {
            params.put("start", "0");
        } else {
            params.put("start", partners.size() + "");
        }

        ApiClient.getInstance().sendRequest(
                1310, params,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // responses of superseded requests are ignored
                        if (requestId == requestTime) {
                            try {
                                // An error value of 0 marks success; any other value, a missing
                                // field or a parse failure caught below ends as a
                                // handlerGetPartnerError message.
                                if (response.getInt("error") == 0) {
                                    JSONObject data = response.getJSONObject("data");
                                    final Message msg = handler.obtainMessage(handlerGetPartnerSuccess);
                                    Log.i("mingyu", "Track Share Success data:" + response);
                                    if (handler != null) {
                                        msg.obj = UserProfile.parseList(data.getJSONArray("user_list"));
                                        // The type travels in arg1 so the handler can decide
                                        // whether to clear the list before appending.
                                        msg.arg1 = type;
                                        msg.sendToTarget();
                                    }
                                } else {
                                    if (handler != null)
                                        handler.obtainMessage(handlerGetPartnerError).sendToTarget();
                                    Log.i("mingyu", "Track 11111 Fail");
                                }
                            } catch (Exception e) {
                                DebugLog.logError(e.getMessage());
                                if (handler != null) {
                                    handler.obtainMessage(handlerGetPartnerError).sendToTarget();
                                }
                                Log.i("mingyu", "Track 22222 Fail");
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // A failure of a superseded request is ignored as well, so it cannot show
                        // an error over newer results.
                        if (requestId == requestTime) {
                            if (handler != null)
                                handler.obtainMessage(handlerGetPartnerError).sendToTarget();
                            Log.i("mingyu", "Track 333333 Fail");
                        }
                    }
                });
    }

    private void initViews() {
        ((TextView) (findViewById(R.id.title))).setText("公益伙伴");
        findViewById(R.id.btn_back).setOnClickListener(this);


        listView = (ListView) findViewById(R.id.lv_list);

        // The footer stays in the list as its last row, and StateViewController switches what it
        // displays; its retry view is routed to onClick.
        footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
        footer = new StateViewController(footerView);
        footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging starts only when scrolling stops with the last position, the footer row,
                // visible, so a fling does not fire a request on every frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        partnerAdapter = new PartnerListAdapter(this);

    }

    public void loadMore() {
        // Any footer state other than NORMAL, such as finished, error or no data, blocks further
        // page requests.
        if (footer.getState() == StateViewController.State.NORMAL) {
            loadPartners(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.donate_parnter_page);

        needsRefresh = true;

        initViews();

        // Replaces the handler built by the field initializer; the adapter is given this same
        // handler to post its messages to.
        handler = new PartnerHandler(this);

        partnerAdapter.setHandler(handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LoadingDialog.dismissLoading();
        // Pending messages are removed, the handler reference is cleared and the adapter drops its
        // handler, so no queued work reaches the destroyed page.
        HandlerUtils.removeAllMessages(handler);
        handler = null;
        partnerAdapter.clearHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            footer.showDefaultLoading(activity);
            needsRefresh = false;
            loadPartners(0);
        }
        // The adapter is attached again and notified on every resume, so the list reflects the
        // current partners.
        listView.setAdapter(partnerAdapter);
        partnerAdapter.notifyDataSetChanged();
    }

    private Handler handler = new PartnerHandler(this);

    /**
     * Holds the activity only weakly; a message handled after the activity has been collected is
     * ignored.
     */
    private class PartnerHandler extends Handler {
        private WeakReference<DonateParnterActivity> activityRef;

        PartnerHandler(DonateParnterActivity donateParnterActivity) {
            activityRef = new WeakReference<DonateParnterActivity>(donateParnterActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DonateParnterActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case handlerGetPartnerSuccess:
                    LoadingDialog.dismissLoading();

                    List<UserProfile> items = (List<UserProfile>) msg.obj;
                    // A page shorter than 20 items is treated as the end of the data: 7 returned
                    // items mark the footer finished, while exactly 20 leave it ready for another
                    // page.
                    if (items.size() < 20)
                        activity.footer.hideFinish();

                    // For a fresh load the old list is cleared only now, so the previous items
                    // stay visible until the response arrives.
                    if (msg.arg1 == 0)
                        activity.partners.clear();
                    activity.partners.addAll(items);

                    activity.partnerAdapter.setItems(activity.partners);
                    activity.partnerAdapter.notifyDataSetChanged();
                    // An empty result after merging shows the no-data footer with its prompt and
                    // image.
                    if (activity.partners.size() == 0) {
                        activity.footer.showNoData("去寻找你的公益伙伴吧！", R.drawable.bg_friend_mai_page_no_annotation, true);
                    }
                    break;
                case handlerGetPartnerError:
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    // With nothing listed, the footer shows its error state with the retry view;
                    // with items already shown, the footer is removed and added back 500 ms later
                    // through a delayed post on the handler, while the toast reports the failure.
                    if (activity.partners.size() == 0) {
                        activity.footer.showDefaultError();
                    } else {
                        activity.listView.removeFooterView(activity.footerView);
                        activity.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed runnable already runs on the handler's thread;
                                // runOnUiThread runs it at once when called from the main thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.listView.addFooterView(activity.footerView);
                                    }
                                });
                            }
                        }, 500);
                    }
                    break;

                case handlerGetMobileRelatedUserSuccess:

                    LoadingDialog.dismissLoading();

                    // Only an instance of the main page UserProfile model, not the one in this
                    // package, opens UserMainActivity; the object goes into DataCache and the
                    // intent carries only the returned key.
                    if (msg.obj != null && msg.obj instanceof com.dalmetia.ricedonate.im.mainpage.model.UserProfile) {

                        Intent intent = new Intent(activity, UserMainActivity.class);
                        intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }

                    break;
                case handlerGetMobileRelatedUserError:
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("用户数据获取错误");
                    break;

                case handlerUserAvatarClick:
                    // arg1 is a position in the adapter's items, used to find the uid that
                    // InstitutionNavigator opens.
                    int position = msg.arg1;
                    String uid = activity.partnerAdapter.getItems().get(position).uid;
                    InstitutionNavigator.getInstance().openRequest(activity, uid);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Message codes for PartnerHandler; only handlerUserAvatarClick is public, the rest are
     * private to this class.
     */
    private static final int handlerGetPartnerSuccess = 3;

    private static final int handlerGetPartnerError = 4;

    private static final int handlerGetMobileRelatedUserSuccess = 14;
    private static final int handlerGetMobileRelatedUserError = 15;

    public static final int handlerUserAvatarClick = 100003;

    /**
     * Start time of the most recent partner request; written only in loadPartners and compared by
     * its callbacks.
     */
    private long requestTime;
}
