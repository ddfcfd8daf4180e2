/*
 * Runs the invite-partners screen: a list of partners, with a header that holds the invitation
 * code, the invite button and the reward status, and a footer with the remaining goal. onCreate
 * builds the views, shows the loading dialog and sends request 154 for the partner list to
 * InvitePartnersCallback. It also attaches the share helper and registers with EventBus. The
 * callbacks and the handler receive this activity, and package-private members such as partners,
 * shareData, statsParam and refreshPartnerStatus are reachable from their package. A ProgramEvent
 * is reported as request 301 with its channel, and a successful ShareResultEvent is reported as
 * request 302.
 */
package com.dalmetia.ricedonate.fetchrice.partner;

import de.greenrobot.event.EventBus;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ShareDialog2;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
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

// 邀请米伙伴
public class InvitePartnerActivity extends MBaseActivity implements
		View.OnClickListener {

	private ListView listView;
	private TextView hasInviteView;
	private TextView gainGiftView;
	private View noneView;
	private ImageView messengerView;
	private TextView joinView;

	InvitePartnerAdapter partnerAdapter;

	private View headerView;
	private View footerView;
	private TextView invitationCodeView;
	private View moreView;
	private View inviteView;

	private SocialShareHelper shareHelper;

	/**
	 * Null at start and never assigned in this class; the invite click checks it and shows a toast
	 * instead of the share dialog while it is null.
	 */
	ShareItem shareData = null;
	/**
	 * Sent as stats_param in both stats requests; it stays an empty string unless reassigned.
	 */
	String statsParam = "";

	// 米伙伴列表
	List partners = new ArrayList();
	/**
	 * Passed to the adapter in onCreate; onDestroy removes its messages 1 and 2 and then drops it.
	 */
	Handler handler = new InvitePartnerHandler(this, this);

	// 刷新奖励
	final void refreshPartnerStatus() {
		if (partners.size() == 0) {
			hasInviteView.setText("你的伙伴正在等待邀请……");
			hasInviteView.setTextColor(getResources().getColor(R.color.gray4));
			hasInviteView.setVisibility(View.VISIBLE);
			gainGiftView.setVisibility(View.GONE);

			noneView.setVisibility(View.VISIBLE);

			joinView.setText("邀请 10 人可得团队同款纪念杯\n邀请 20 人成为“米使者”，加入微信群并获专属T恤");
			joinView.setTextColor(getResources().getColor(R.color.gray4));
		} else if (partners.size() < 10) {
			hasInviteView.setText("已有 " + partners.size() + " 个米伙伴");
			hasInviteView
					.setTextColor(getResources().getColor(R.color.gray2));
			hasInviteView.setVisibility(View.VISIBLE);
			gainGiftView.setVisibility(View.GONE);

			noneView.setVisibility(View.GONE);

			joinView.setText("邀请 10 人可得团队同款纪念杯\n邀请 20 人成为“米使者”，加入微信群并获专属T恤");
			joinView.setTextColor(getResources().getColor(R.color.gray2));
		} else if (partners.size() < 20) {
			hasInviteView.setText("已有 " + partners.size() + " 个米伙伴");
			hasInviteView
					.setTextColor(getResources().getColor(R.color.gray2));
			hasInviteView.setVisibility(View.VISIBLE);

			gainGiftView.setText("得到纪念杯");
			gainGiftView.setTextColor(getResources().getColor(R.color.gray4));
			gainGiftView.setVisibility(View.VISIBLE);
			messengerView.setVisibility(View.GONE);

			noneView.setVisibility(View.GONE);

			joinView.setText("邀请 20 人成为“米使者”，加入微信群并获专属T恤");
			joinView.setTextColor(getResources().getColor(R.color.gray2));
		} else {
			// At 20 or more, both goals are reached, so the footer text is cleared and the
			// messenger image and label are shown.
			hasInviteView.setText("已有 " + partners.size() + " 个米伙伴");
			hasInviteView
					.setTextColor(getResources().getColor(R.color.gray2));
			hasInviteView.setVisibility(View.VISIBLE);

			gainGiftView.setText("米使者");
			gainGiftView.setTextColor(getResources().getColor(R.color.yellow1));
			gainGiftView.setVisibility(View.VISIBLE);
			messengerView.setVisibility(View.VISIBLE);

			noneView.setVisibility(View.GONE);

			joinView.setText("");
		}
	}

	// 获取用户信息
	void loadUserInfo(String uid) {
		// my_uid is added only for a logged-in user; request 36 hands its result to
		// InvitePartnerUserInfoCallback, and the loading dialog is shown before it is sent.
		showLoading();

		HashMap param = new HashMap();
		param.put("uid", uid);
		if (AccountManager.getInstance().isLoggedIn()) {
			param.put("my_uid", AccountManager.getInstance().getUid());
		}

		RequestManager.getInstance().sendRequest(36, param,
				new InvitePartnerUserInfoCallback(this));
	}

	// 设置邀请码
	final void setInvitationCode(String code) {
		// 如果保存的为空，则直接用这个邀请码
		if (AccountManager.getInstance().getInvitationCode().equals("")) {
			AccountManager.getInstance().setInvitationCode(code);
		}

		invitationCodeView.setText(AccountManager.getInstance().getInvitationCode());
	}

	private LoadingDialog loadingDialog;

	final void showLoading() {
		// The dialog is created lazily and reused while this field is non-null.
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		loadingDialog.show();
	}

	// 分享/邀请 统计
	final void reportInviteStats(String shareChannel) {
		// Same payload as reportShareStats, sent as request 301 instead of 302.
		HashMap data = new HashMap();

		data.put("module", "ricepartner");
		data.put("s_sc", shareChannel);
		data.put("uid", AccountManager.getInstance().getUid());
		data.put("stats_param", statsParam);

		RequestManager.getInstance().sendRequest(301, data,
				new InvitePartnerReportInviteCallback());

	}

	final void hideLoading() {
		// Dismisses and drops the dialog so the next showLoading creates a fresh one; a dialog
		// that is not showing is kept.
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
				new InvitePartnerReportShareCallback());
	}

	/** 分享及引导事件 */
	public void onEventMainThread(ProgramEvent event) {
		Log.e("kaiwen", "" + event.channel);
		ShareChannel key = event.channel;

		reportInviteStats("" + event.channel);
	}

	/** 分享结果事件 */
	public void onEventMainThread(ShareResultEvent event) {
		Log.e("kaiwen", "main e:" + event.shareObject.getName());
		// Only RES_OK results are counted. ShareFileContent is reported as weibo, and
		// MomentsShareResponse or ImageShareContent as moments; other types and failed results
		// send nothing.
		if (event.shareObject instanceof ShareFileContent
				&& event.result == ShareResult.RES_OK) {
			// 微博
			reportShareStats("" + ShareChannel.weibo);
		} else if ((event.shareObject instanceof MomentsShareResponse
				|| event.shareObject instanceof ImageShareContent)
				&& event.result == ShareResult.RES_OK) {
			reportShareStats("" + ShareChannel.moments);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (shareHelper != null) {
			// Activity results go to the share helper that attachActivity tied to this activity in
			// onCreate.
			shareHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back: {
			finish();
		}
			break;
		case R.id.rl_more: {
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("url_name",
					"ricepartner_explain_url");
			intent.putExtra("is_no_commit", true);
			startActivity(intent);
		}
			break;
		case R.id.tv_invitation_code: {
			// Copies whatever code the header currently shows, which is the stored code set by
			// setInvitationCode.
			String code = invitationCodeView.getText().toString();

			ClipboardManager clipboard = (ClipboardManager) this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("code", code);
			clipboard.setPrimaryClip(clip);

			ToastHelper.showToast("已复制到剪贴板");
		}
			break;
		case R.id.tv_invite: {
			if (shareData != null) {
				ShareDialog2 shareDialog = new ShareDialog2(this);
				shareDialog.setShareData(shareHelper, shareData,
						new InvitePartnerShareCallback(this));
				shareDialog.show();
			} else {
				ToastHelper.showToast(this, "没有分享数据", false);
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitepartner_activity);

		Button backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("邀请米伙伴");

		listView = (ListView) findViewById(R.id.lv_list);

		partnerAdapter = new InvitePartnerAdapter(this, handler);
		partnerAdapter.setData(partners);

		// Inflated without a parent; they get attached to the list as header and footer below.
		headerView = getLayoutInflater().inflate(R.layout.invitepartner_head,
				null);
		footerView = getLayoutInflater().inflate(R.layout.invitepartner_foot,
				null);

		moreView = headerView.findViewById(R.id.rl_more);
		moreView.setOnClickListener(this);
		invitationCodeView = (TextView) headerView
				.findViewById(R.id.tv_invitation_code);
		invitationCodeView.setOnClickListener(this);
		inviteView = headerView.findViewById(R.id.tv_invite);
		inviteView.setOnClickListener(this);

		hasInviteView = (TextView) headerView.findViewById(R.id.tv_has_invite);
		gainGiftView = (TextView) headerView.findViewById(R.id.tv_gain_gift);
		noneView = headerView.findViewById(R.id.ll_none);
		messengerView = (ImageView) headerView
				.findViewById(R.id.iv_partner_messenger);
		joinView = (TextView) footerView.findViewById(R.id.tv_join);

		// Header and footer are added before setAdapter, which older Android versions require.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		listView.setAdapter(partnerAdapter);

		// The list is still empty here, so the screen starts in the waiting state until the
		// partner list arrives.
		refreshPartnerStatus();

		// 默认用自己的邀请码
		setInvitationCode("");

		// Request 154 asks for partners from offset 0 with limit 1000, so up to 1000 partners come
		// back in one page.
		showLoading();

		HashMap param = new HashMap();
		param.put("uid", AccountManager.getInstance().getUid());
		param.put("start", "0");
		param.put("limit", "1000");

		RequestManager.getInstance().sendRequest(154,
				param, new InvitePartnersCallback(this));

		shareHelper = new SocialShareHelper();
		shareHelper.attachActivity(this);

		// The first onResume skips registration because of its isRegistered check, since the
		// activity is already registered here.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pending messages 1 and 2 are removed before the handler is dropped.
		handler.removeMessages(1);
		handler.removeMessages(2);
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

		// While paused the activity receives no share events; onResume registers it again.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

}
