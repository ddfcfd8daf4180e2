/*
 * Runs the rice-partner screen: a paged partner list with pull-to-refresh, a get-rice button and
 * an invite button that opens the share dialog. onCreate wires the views and calls
 * loadPartners(false), which sends request 155 to LoadPartnersCallback along with the refresh
 * flag. onRefresh reloads from the start, and RicePartnerScrollListener receives the activity. A
 * get-rice click sends request 156 to GetRiceCallback only while canGetRice is true. Share and
 * invite events are reported the same way as on the invite screen, through requests 301 and 302.
 */
package com.dalmetia.ricedonate.fetchrice.partner;

import de.greenrobot.event.EventBus;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ShareDialog2;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareChannel;
import com.dalmetia.ricedonate.program.model.ShareItem;
import com.dalmetia.ricedonate.program.model.ShareResultEvent;
import com.torletor.demo.frame.ShareResult;
import com.torletor.demo.frame.SocialShareHelper;
import com.torletor.demo.frame.social.share.ImageShareContent;
import com.torletor.demo.frame.social.share.MomentsShareResponse;
import com.torletor.demo.frame.social.share.ShareFileContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 米伙伴
public class RicePartnerActivity extends MBaseActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    TextView getRiceButton;
    private TextView inviteButton;

    private ListView listView;
    private View headerView;
    private View footerView;

    RicePartnerAdapter adapter;

    MSwipeRefreshLayout refreshLayout;

    private LoadingDialog loadingDialog;

    ShareItem shareData;
    private SocialShareHelper shareHelper;

    /**
     * Starts false, so the button looks disabled and clicks are ignored until this flag is set and
     * updateGetRiceButton runs.
     */
    boolean canGetRice = false;
    boolean pendingLoad = false;

    // 米伙伴列表
    List partners = new ArrayList();

    String statsParam = "";

    Handler handler = new RicePartnerHandler(this, this);

    final void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }
        loadingDialog.show();
    }

    // 获取用户信息
    void loadUserInfo(String uid) {
        showLoading();

        HashMap param = new HashMap();
        param.put("uid", uid);
        if (AccountManager.getInstance().isLoggedIn()) {
            param.put("my_uid", AccountManager.getInstance().getUid());
        }

        // my_uid is added only for a logged-in user; the result goes to
        // RicePartnerUserInfoCallback.
        RequestManager.getInstance().sendRequest(36, param,
                new RicePartnerUserInfoCallback(this));
    }

    // 分享/邀请 统计
    void reportInviteStats(String shareChannel) {
        HashMap data = new HashMap();

        data.put("module", "ricepartner");
        data.put("s_sc", shareChannel);
        data.put("uid", AccountManager.getInstance().getUid());
        data.put("stats_param", statsParam);

        RequestManager.getInstance().sendRequest(301, data,
                new RicePartnerReportInviteCallback());

    }

    void loadPartners(boolean refresh) {
        // 获取列表
        showLoading();

        HashMap param = new HashMap();
        param.put("uid", AccountManager.getInstance().getUid());
        // Paging is by offset: without refresh the offset is the count already loaded. For
        // example, 40 partners loaded gives start "40" and limit "20". A refresh restarts at "0".
        param.put("start", (refresh == false) ? partners.size() + ""
                : "0");
        param.put("limit", "20");

        RequestManager.getInstance().sendRequest(
                155, param,
                new LoadPartnersCallback(this, refresh));
    }

    final void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    final void reportShareStats(String shareChannel) {
        HashMap data = new HashMap();

        data.put("module", "ricepartner");
        data.put("s_sc", shareChannel);
        data.put("uid", AccountManager.getInstance().getUid());
        data.put("stats_param", statsParam);

        RequestManager.getInstance().sendRequest(302, data,
                new RicePartnerReportShareCallback());
    }

    // 根据是否可领取设置按钮背景
    void updateGetRiceButton() {
        // Only the background changes; the click handler enforces the flag separately.
        if (canGetRice) {
            getRiceButton.setBackgroundResource(R.drawable.round_button_orange1);
        } else {
            getRiceButton.setBackgroundResource(R.drawable.round_button_gray5);
        }
    }

    /** 分享及引导事件 */
    public void onEventMainThread(ProgramEvent event) {
        ShareChannel key = event.channel;

        reportInviteStats("" + event.channel);
    }

    /** 分享结果事件 */
    public void onEventMainThread(ShareResultEvent e) {
        // Only RES_OK results are reported: ShareFileContent as weibo, and MomentsShareResponse or
        // ImageShareContent as moments.
        if (e.shareObject instanceof ShareFileContent
                && e.result == ShareResult.RES_OK) {
            // 微博
            reportShareStats("" + ShareChannel.weibo);
        } else if ((e.shareObject instanceof MomentsShareResponse
                || e.shareObject instanceof ImageShareContent)
                && e.result == ShareResult.RES_OK) {
            reportShareStats("" + ShareChannel.moments);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (shareHelper != null) {
            shareHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        switch (id) {
            case R.id.tv_get_rice: {
                // The view stays clickable, so this check is what blocks the request while rice
                // cannot be taken.
                if (canGetRice) {
                    showLoading();
                    HashMap param = new HashMap();
                    param.put("uid", AccountManager.getInstance().getUid());
                    RequestManager.getInstance()
                            .sendRequest(156,
                                    param, new GetRiceCallback(this));
                }
            }
            break;
            case R.id.btn_back: {
                finish();
            }
            break;
            case R.id.tv_invite: {
                // 邀请米伙伴
                ShareDialog2 shareDialog = new ShareDialog2(this);
                // shareData is passed as it stands, with no null check, unlike on the invite
                // screen.
                shareDialog.setShareData(shareHelper, shareData, new RicePartnerShareCallback(this));
                shareDialog.show();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ricepartner_activity);

        Button backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("米伙伴");

        refreshLayout = (MSwipeRefreshLayout) findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);

        getRiceButton = (TextView) findViewById(R.id.tv_get_rice);
        getRiceButton.setOnClickListener(this);

        inviteButton = (TextView) findViewById(R.id.tv_invite);
        inviteButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_list);
        listView.setOnScrollListener(new RicePartnerScrollListener(this));

        headerView = getLayoutInflater().inflate(R.layout.ricepartner_head,
                null);
        footerView = getLayoutInflater().inflate(R.layout.ricepartner_foot,
                null);

        // Header and footer go in before setAdapter, as older ListView versions require.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);

        adapter = new RicePartnerAdapter(this, handler);
        listView.setAdapter(adapter);

        shareHelper = new SocialShareHelper();
        shareHelper.attachActivity(this);

        // The list is empty here, so this first load starts at offset 0.
        loadPartners(false);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Message codes 1 to 4 are cleared before the handler is dropped.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler = null;

        if (shareHelper != null) {
            shareHelper.release();
        }

        hideLoading();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Events are handled only while the activity is resumed; onResume re-registers it,
        // checking isRegistered first because onCreate already registered.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        loadPartners(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

}
