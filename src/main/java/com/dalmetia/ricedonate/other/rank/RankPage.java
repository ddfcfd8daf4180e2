/*
 * Fragment that shows one ranking list: a header with the viewer's own rice count and rank, then
 * up to 30 ranked users fetched from the server. A rank type of 0 requests endpoint 1203 and any
 * other value requests 1202, both with start 0 and limit 30. The first request fires once the page
 * is both visible (refresh) and has its view (onViewCreated), whichever of the two happens second.
 * Network callbacks store rankData and post messages to RankPageHandler. On message 3 it fills the
 * header and adapter, on message 4 it closes the host activity, and for a tapped row it either
 * opens an institution or fetches that user's profile and opens their main page.
 */
package com.dalmetia.ricedonate.other.rank;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class RankPage extends MBaseFragment implements View.OnClickListener {

    private View rootView;

    private ListView listView;
    private View headerView;
    private View footerView;

    private AsyncImageView myAvatar;
    private TextView myNameText, myRiceText, myRankText;

    private RankAdapter adapter;

    /**
     * Receives messages from the adapter and from network callbacks; replaced by a fresh
     * RankPageHandler in onViewCreated, and that new one is the handler given to the adapter.
     */
    private Handler handler;
    /**
     * firstLoad makes the list request happen at most once per page instance; visible is set by
     * refresh and viewCreated at the end of onViewCreated.
     */
    private boolean firstLoad  = true;
    private boolean visible    = false;
    private boolean viewCreated = false;

    /**
     * 0 selects the month request; -1 or any other value selects the total request.
     */
    private int rankType = -1;

    private String uid;

    /**
     * Timestamp of the newest profile request. A callback acts only while its captured time still
     * matches, and cancelling the loading dialog sets this to 0, so that request's result is
     * dropped.
     */
    private long lastRequestTime;

    private RankData rankData;

    public RankPage() {
        super();

        // Created here as well, so the field is non-null before any view exists.
        this.handler = new RankPageHandler(this);

    }

    /**
     * Looks the page up through a WeakReference on each message and drops the message once the
     * reference has been cleared.
     */
    private class RankPageHandler extends Handler {
        private WeakReference<RankPage> pageRef;
        RankPageHandler(RankPage page) {
            pageRef = new WeakReference<RankPage>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            final RankPage page = pageRef.get();
            if (page == null)
                return;

            // Message codes: 14 carries a parsed UserProfile, 15 a profile failure, 3 a loaded
            // rank list, 4 a list failure, and 18 a row click with its position in arg1.
            switch (msg.what) {
                case 14: {
                    LoadingDialog.dismissLoading();

                    if (msg.obj == null || !(msg.obj instanceof UserProfile))
                        break;

                    Intent intent = new Intent(page.getActivity(), UserMainActivity.class);
                    // The intent carries only the key returned by DataCache, not the profile
                    // object itself.
                    intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));

                    startActivity(intent);

                    page.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    break;
                }
                case 15: {
                    LoadingDialog.dismissLoading();

                    ToastUtil.showMessage("用户数据获取错误");

                    break;
                }
                case 3: {

                    updateHeader();

                    break;
                }
                case 4: {
                    // A failed list load closes the whole host activity and then shows a network
                    // toast; nothing happens if the fragment is no longer attached.
                    if (page.getActivity() != null) {
                        page.getActivity().finish();

                        ToastUtil.showMessage("网络连接失败，请检查网络");
                    }
                    break;

                }
                case 18: {
                    // a list row was clicked, arg1 is its position
                    int position = msg.arg1;

                    // The bounds check covers a click message that arrives after the list has
                    // changed; getItems never returns null, so no null test is needed.
                    if (position >= 0 && position < adapter.getItems().size()) {
                        String uid = adapter.getItems().get(position).uid;
                        if (TextUtils.isEmpty(uid) == false) {
                            // Rows with userType 22 open through InstitutionNavigator; every other
                            // row fetches a user profile first.
                            if (adapter.getItems().get(position).userType == 22) {
                                InstitutionNavigator.getInstance().openRequest(page.getActivity(), uid);
                            } else {
                                loadMyRank(uid);
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Fetches a user's profile with request 316, adding the viewer's uid as my_uid when logged in,
     * and reports back with message 14 carrying a UserProfile or with message 15 on any failure.
     */
    private void loadMyRank(final String userUid) {
        LoadingDialog.showLoading(getActivity(), new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                lastRequestTime = 0;
            }
        });

        // The stamp and its final copy let each callback tell whether it still belongs to the
        // newest request.
        lastRequestTime = System.currentTimeMillis();
        final long requestTime = lastRequestTime;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", userUid);
        if (AccountManager.getInstance().isLoggedIn())
            params.put("my_uid",  AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(
                316, params,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseBody) {
                        super.onFailure(statusCode, headers, error, responseBody);

                        // responses of cancelled or newer requests are ignored
                        if (requestTime == lastRequestTime) {
                            if (handler != null)
                                handler.obtainMessage(15).sendToTarget();

                            Log.i("rank_debug", "Track 333333 Fail");
                        }

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // Same staleness check as in onFailure, e.g. a request stamped 1000 whose
                        // dialog was cancelled finds lastRequestTime at 0 and does nothing.
                        if (requestTime == lastRequestTime) {

                            try {
                                // getInt and getJSONObject throw when a field is missing, which
                                // lands in the catch and reports message 15 just like a server
                                // error code.
                                int error = response.getInt("error");
                                if (error == 0) {
                                    JSONObject data = response.getJSONObject("data");

                                    Message msg = handler.obtainMessage(14);
                                    msg.obj = UserProfile.parse(data);

                                    Log.i("rank_debug", "Track Share Success data:" + response);

                                    if (handler != null)
                                        msg.sendToTarget();

                                } else {
                                    if (handler != null)
                                        handler.obtainMessage(15).sendToTarget();

                                    Log.i("rank_debug", "Track 11111 Fail");
                                }

                            } catch (Exception e) {
                                DebugLog.logError(e.getMessage());

                                if (handler != null)
                                    handler.obtainMessage(15).sendToTarget();

                                Log.i("rank_debug", "Track 22222 Fail");
                            }
                        }
                    }
                });
    }

    /**
     * Header and footer are added before setAdapter, since older ListView versions accept header
     * views only before an adapter is set; the header's child views are kept for updateHeader.
     */
    private void initListView() {
        headerView = getActivity().getLayoutInflater().inflate(R.layout.rank_list_header, null);

        myAvatar = (AsyncImageView) headerView.findViewById(R.id.iv_my_image);
        myRankText = (TextView) headerView.findViewById(R.id.tv_my_rank);
        myRiceText = (TextView) headerView.findViewById(R.id.tv_my_rice);
        myNameText = (TextView) headerView.findViewById(R.id.tv_my_name);

        footerView = getActivity().getLayoutInflater().inflate(R.layout.rank_list_footer, null);

        listView = (ListView) rootView.findViewById(R.id.lv_list);
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);

        adapter = new RankAdapter(getActivity());
        // Set to true here, so rows on both rank types show the monthly caption.
        adapter.setShowMonthLabel(true);
        listView.setAdapter(adapter);
    }

    /**
     * Needs rankData set by a successful load. It runs from message 3, which is sent after
     * rankData is assigned, or from onViewCreated once rankData is set.
     */
    private void updateHeader() {
        myRiceText.setText("本月捐米 " + rankData.donateRiceCount);
        // A rank of 0 shows the no-rank text; any other value is shown as an ordinal, e.g. rank 7
        // shows the text built around 7.
        if (rankData.rank == 0) {
            myRankText.setText("无排名");
        } else {
            myRankText.setText("第 " + rankData.rank + " 名");
        }
        myAvatar.setImageUrl(rankData.avatar);
        myNameText.setText(rankData.nickname);

        // The adapter takes rankData's list directly, and notifyDataSetChanged then rebinds the
        // rows.
        adapter.setItems(rankData.rankList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when the tab is selected. It starts the first load only if the view already exists;
     * otherwise onViewCreated starts it. Later calls only mark the page visible.
     */
    @Override
    public void refresh() {
        super.refresh();

        visible = true;

        if (firstLoad && viewCreated) {
            firstLoad = false;

            if (rankType == 0) {
                loadMonthRank();
            } else {
                loadTotalRank();
            }

        } else if (viewCreated) {

        }

    }

    /**
     * Must be set before the first load to choose the month request (0) or the total request.
     */
    public void setRankType(int type) {
        rankType = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Shows a loading dialog and requests endpoint 1203 for the first 30 entries of the given uid;
     * on success rankData is assigned before message 3 is posted, so updateHeader reads the new
     * data.
     */
    private void loadMonthRank() {
        LoadingDialog.showLoading(getActivity());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(30));
        ApiClient.getInstance().sendRequest(
                1203, params,
                new JsonResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseBody) {
                        super.onFailure(statusCode, headers, error, responseBody);
                        LoadingDialog.dismissLoading();
                        if (handler != null)
                            handler.obtainMessage(4).sendToTarget();

                        Log.i("rank_debug", "Track 33333 Fail");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        LoadingDialog.dismissLoading();
                        try {
                            int error = response.getInt("error");
                            if (error == 0) {
                                JSONObject data = response.getJSONObject("data");

                                rankData = RankData.fromJson(data);

                                Message msg = handler.obtainMessage(3);
                                if (handler != null)
                                    msg.sendToTarget();

                                Log.i("rank_debug", "Track Share Success data:" + response);

                            } else {
                                Log.i("rank_debug", "Track 11111 Fail");

                                if (handler != null)
                                    handler.obtainMessage(4).sendToTarget();

                            }

                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());

                            Log.i("rank_debug", "Track 22222 Fail");

                            if (handler != null)
                                handler.obtainMessage(4).sendToTarget();
                        }

                    }
                });
    }

    /**
     * Same flow as loadMonthRank but with request 1202; a non-zero error, a parse exception or a
     * network failure posts message 4, which finishes the activity.
     */
    private void loadTotalRank() {
        LoadingDialog.showLoading(getActivity());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(30));
        ApiClient.getInstance().sendRequest(
                1202, params,
                new JsonResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseBody) {
                        super.onFailure(statusCode, headers, error, responseBody);
                        if (handler != null)
                            handler.obtainMessage(4).sendToTarget();
                        LoadingDialog.dismissLoading();

                        Log.i("rank_debug", "Track 33333 Fail");

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        LoadingDialog.dismissLoading();
                        try {


                            int error = response.getInt("error");
                            if (error == 0) {
                                JSONObject data = response.getJSONObject("data");

                                rankData = RankData.fromJson(data);

                                Message msg = handler.obtainMessage(3);
                                if (handler != null)
                                    msg.sendToTarget();

                                Log.i("rank_debug", "Track Share Success data:" + response);

                            } else {
                                Log.i("rank_debug", "Track 11111 Fail");

                                if (handler != null)
                                    handler.obtainMessage(4).sendToTarget();
                            }

                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());

                            if (handler != null)
                                handler.obtainMessage(4).sendToTarget();

                            Log.i("rank_debug", "Track 22222 Fail");
                        }

                    }
                });
    }

    /**
     * No view id is handled, so every click falls to the empty default.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rank_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new handler per view creation, given to the new adapter, so row clicks are routed
        // through it.
        handler = new RankPageHandler(this);

        initListView();
        adapter.setHandler(handler);

        // Covers refresh arriving before the view: the page is already visible, so the load starts
        // here and any earlier rankData is discarded first.
        if (visible && firstLoad) {
            rankData = null;

            firstLoad = false;

            if (rankType == 0) {
                loadMonthRank();
            } else {
                loadTotalRank();
            }
        } else if (rankData != null) {
            updateHeader();
        }

        // Set only after initListView has run, because the load path in refresh ends in
        // updateHeader, which needs the header views and the adapter.
        viewCreated = true;
    }
}
