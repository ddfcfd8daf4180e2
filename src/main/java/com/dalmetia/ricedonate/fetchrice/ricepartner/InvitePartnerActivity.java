/*
 * Shows the user's invite code and the partners they have invited, and lets them share an invite
 * or open a partner's profile. initViews builds a ListView with a header and a footer, then calls
 * loadInviteInfo. Server callbacks and PartnerRowAdapter taps never touch the list themselves;
 * they post numbered messages to PartnerHandler, which closes the loading dialog, refreshes the
 * adapter or starts UserMainActivity. Share data and statsParam come from the same invite
 * response, and the two statistics uploads reuse them. EventBus events reach the activity only
 * between onResume and onPause.
 */
package com.dalmetia.ricedonate.fetchrice.ricepartner;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.ShareTypeState;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The activity is the click listener for the back button, the "more" row, the code text and the
 * invite button, and onClick tells them apart by view id.
 */
public class InvitePartnerActivity extends MBaseActivity implements View.OnClickListener {
	private View headerView, footerView;
	private ListView listView;
	private PartnerRowAdapter adapter;
	/**
	 * onDestroy sets this to null, and every network callback checks it before posting, so a
	 * response that arrives after destruction is dropped.
	 */
	private Handler handler = new PartnerHandler(this);
	private View moreView, inviteView, noneView;
	private TextView invitationCodeView, hasInviteView, giftView, joinView;
	private ImageView messengerView;
	/**
	 * Stays null until loadInviteInfo parses share_arr.share; until then the invite button shows a
	 * "no share data" toast instead of the dialog.
	 */
	private ShareBean shareBean = null;//用于页面分享
	/**
	 * Empty until the invite response is parsed; both statistics uploads send whatever value it
	 * holds at that moment.
	 */
	private String statsParam = "";
	/**
	 * loadInviteInfo replaces this with a new list rather than filling it, so the adapter must be
	 * handed the new object again (message 3).
	 */
	private List<RicePartnerItem> partners = new ArrayList<RicePartnerItem>();

	@SuppressLint("HandlerLeak") private class PartnerHandler extends Handler {
		/**
		 * handleMessage ignores a message once this reference has been cleared.
		 */
		WeakReference<InvitePartnerActivity> activityRef;

		PartnerHandler(InvitePartnerActivity activity) {
			activityRef = new WeakReference<InvitePartnerActivity>(activity);
		}

		@Override public void handleMessage(Message msg) {
			InvitePartnerActivity activity = activityRef.get();

			if (activity != null) {
				switch (msg.what) {
					// The sender puts a grid row in arg1 and a column in arg2, with four partners
					// per row; row 2, column 1 gives 2 * 4 + 1 = 9, the tenth partner.
					case 18:
						// 点击列表中的伙伴：行号 * 每行4个 + 列号
						loadUserInfo(partners.get(msg.arg1 * 4 + msg.arg2).uid);
						break;
					// Posted after a successful invite load; it passes the replaced list to the
					// adapter, then redraws the header and footer for the new count.
					case 3:
						LoadingDialog.dismissLoading();
						adapter.setPartners(partners);
						adapter.notifyDataSetChanged();
						updatePartnerStatus();
						break;
					// Posted on any invite-load failure; only the dialog closes, so the previous
					// list and texts stay on screen.
					case 4:
						LoadingDialog.dismissLoading();
						break;
					case InvitePartnerActivity.HANDLE_LOAD_USER_INFO_SUCCESS:
						LoadingDialog.dismissLoading();
						if (msg.obj != null && msg.obj instanceof UserProfile) {
							UserProfile mUserProfile = (UserProfile) msg.obj;
							Intent mIntent = new Intent(activity, UserMainActivity.class);
							// Only an id is put in the intent, and the profile object itself goes
							// into DataCache; for the user's own profile it is also stored in
							// ProgramState.mainPagePanel and flagged with is_myself.
							mIntent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj)); if (mUserProfile.oneself) {
								mIntent.putExtra("is_myself", true);
								ProgramState.mainPagePanel = mUserProfile;
							}
							startActivity(mIntent);
							activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
						break;
					// Any failure from loadUserInfo (network, nonzero error or parse exception)
					// ends here.
					case InvitePartnerActivity.HANDLE_LOAD_USER_INFO_UNDO:
						LoadingDialog.dismissLoading();
						ToastUtil.showMessage("用户数据获取错误");
						break;
					default:
                        break;
				}
			}
		}
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("邀请米伙伴");

		listView = (ListView) findViewById(R.id.lv_list);

		adapter = new PartnerRowAdapter(this, handler);
		adapter.setPartners(partners);

		// The header and footer are inflated without a parent and added before setAdapter, so the
		// list shows them around the partner rows.
		headerView = getLayoutInflater().inflate(R.layout.invitepartner_head, null);
		footerView = getLayoutInflater().inflate(R.layout.invitepartner_foot, null);
		moreView = headerView.findViewById(R.id.rl_more);
		moreView.setOnClickListener(this);

		invitationCodeView = (TextView) headerView.findViewById(R.id.tv_invitation_code);
		invitationCodeView.setOnClickListener(this);

		inviteView = headerView.findViewById(R.id.tv_invite);
		inviteView.setOnClickListener(this);
		hasInviteView = (TextView) headerView.findViewById(R.id.tv_has_invite);
		giftView = (TextView) headerView.findViewById(R.id.tv_gain_gift);
		noneView = headerView.findViewById(R.id.ll_none);
		messengerView = (ImageView) headerView.findViewById(R.id.iv_partner_messenger);
		joinView = (TextView) footerView.findViewById(R.id.tv_join);

		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);

		// The list is still empty here, so the "waiting for invites" state shows until the server
		// answers.
		updatePartnerStatus();
		// Passing an empty string shows the stored code without changing it.
		refreshInviteCode("");
		loadInviteInfo();//重新获取数据
	}

	/**
	 * 刷新用户邀请码
	 * */
	private void refreshInviteCode(String dataInviteCode){
		//用户的邀请码需要在此处处理
		if (AccountManager.getInstance().getUserInviteCode().equals("")){
			AccountManager.getInstance().setUserInviteCode(dataInviteCode);
		}
		invitationCodeView.setText(AccountManager.getInstance().getUserInviteCode());
	}

	/**
	 * Picks one of four tiers by partner count: 0, 1–9, 10–19, 20 or more; for example 12 partners
	 * shows the cup label in giftView and only the 20-person goal in the footer.
	 */
	private void updatePartnerStatus() {
		// The first two branches leave messengerView as it is; only the two upper tiers set its
		// visibility.
		if (partners.size() == 0) {
			hasInviteView.setText("你的伙伴正在等待邀请……");
			hasInviteView.setTextColor(getResources().getColor(R.color.gray4));
			hasInviteView.setVisibility(View.VISIBLE);
			giftView.setVisibility(View.GONE);
			noneView.setVisibility(View.VISIBLE);
			joinView.setText("更多人的加入对我们意义重大，为了感谢你\n邀请 10 人可得团队同款纪念杯\n邀请 20 人成为“米使者”，获米公益专属T恤");
			joinView.setTextColor(getResources().getColor(R.color.gray4));
		} else if (partners.size() < 10) {
			hasInviteView.setText("已有 " + partners.size() + " 个米伙伴");
			hasInviteView.setTextColor(getResources().getColor(R.color.gray2));
			hasInviteView.setVisibility(View.VISIBLE);
			giftView.setVisibility(View.GONE);
			noneView.setVisibility(View.GONE);
			joinView.setText("邀请 10 人可得团队同款纪念杯\n邀请 20 人成为“米使者”，获米公益专属T恤");
			joinView.setTextColor(getResources().getColor(R.color.gray2));
		} else if (partners.size() < 20) {
			hasInviteView.setText("已有 " + partners.size() + " 个米伙伴");
			hasInviteView.setTextColor(getResources().getColor(R.color.gray2));
			hasInviteView.setVisibility(View.VISIBLE);
			giftView.setText("得到纪念杯");
			giftView.setTextColor(getResources().getColor(R.color.gray4));
			giftView.setVisibility(View.VISIBLE);
			messengerView.setVisibility(View.GONE);
			noneView.setVisibility(View.GONE);
			joinView.setText("邀请 20 人成为“米使者”，获米公益专属T恤");
			joinView.setTextColor(getResources().getColor(R.color.gray2));
		} else {
			hasInviteView.setText("已有 " + partners.size() + " 个米伙伴");
			hasInviteView.setTextColor(getResources().getColor(R.color.gray2));
			hasInviteView.setVisibility(View.VISIBLE);
			giftView.setText("米使者");
			giftView.setTextColor(getResources().getColor(R.color.yellow1));
			giftView.setVisibility(View.VISIBLE);
			messengerView.setVisibility(View.VISIBLE);
			noneView.setVisibility(View.GONE);
			joinView.setText("");
		}
	}

	/**
	 * 邀请米伙伴页面分享数据统计------分享渠道统计
	 * */
	private void uploadShareStatistics(String string){
		// Reports which share channel was picked (request 1702); the response is only read for its
		// error field, and a parse failure is logged.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("module", "ricepartner");
		params.put("s_sc", string);
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("stats_param", statsParam);

		ApiClient.getInstance().sendRequest(1702, params, new JsonResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
				Log.i("devtag", "Track Statistics upload Fail");
			}

			@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");

				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}
			}
		});
	}

	/**
	 * 获取米伙伴数据、share_arr数据
	 * */
	private void loadInviteInfo() {
		// The dialog opened here is closed by message 3 or 4, whichever the callback posts.
		LoadingDialog.showLoading(this);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("start", "0");
		// One request with start 0 and limit 1000 fetches up to 1000 partners; the list is not
		// paged further.
		params.put("limit", "1000");

		ApiClient.getInstance().sendRequest(1305, params, new JsonResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
				if (handler != null) { handler.obtainMessage(4).sendToTarget(); }
				Log.i("devtag", "Track 33333 Fail");
			}

			@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						if (handler != null) {
							// The invite code is refreshed first, then the partner list is
							// replaced, then message 3 is posted, so the handler reads the new
							// list.
							refreshInviteCode(response.getJSONObject("data").optString("user_invite_code"));
							partners = RicePartnerItem.listFromJson(response.getJSONObject("data").getJSONArray("user_list"));
							handler.obtainMessage(3).sendToTarget();
							((TextView) findViewById(R.id.tv_invite_word)).setText("快去邀请好友加入米公益" +
									"\n加入后双方成为米伙伴并都可获得 " + response.getJSONObject("data").optInt("activate_rice") + " 米" +
									"\n一起赚取大米，每天都有加成奖励");
							// share_arr is parsed after message 3 has been posted, so shareBean
							// and statsParam can still be unset while the new list is already
							// showing.
							statsParam = response.getJSONObject("data").optJSONObject("share_arr").optString("stats_param");
									shareBean = ShareBean.parseBean(response.getJSONObject("data").optJSONObject("share_arr").optJSONObject("share"));
						}
						Log.i("devtag", "Track Share Success data:" + response);
					} else {
						if (handler != null) {
							// The server's error code travels in arg1.
							Message msg = handler.obtainMessage(4);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("devtag", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) { handler.obtainMessage(4).sendToTarget(); }
					Log.i("devtag", "Track 22222 Fail");
				}
			}
		});
	}

	/**
	 * Sends the same fields as uploadShareStatistics, but as request 1703, when a ShareTypeEvent
	 * arrives rather than a ShareTypeState.
	 */
	private void uploadInviteStatistics(String string){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("module", "ricepartner");
		params.put("s_sc", string);
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("stats_param", statsParam);
		params.put("module", "ricepartner");

		ApiClient.getInstance().sendRequest(1703, params, new JsonResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
				Log.i("devtag", "Track Statistics upload Fail");
			}

			@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");

				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}
			}
		});
	}


	private static final int HANDLE_LOAD_USER_INFO_SUCCESS = 14;
	private static final int HANDLE_LOAD_USER_INFO_UNDO = 15;

	/**
	 * Fetches one user's profile (request 316) for a tapped partner; my_uid is added only when
	 * logged in.
	 */
	private void loadUserInfo(String userId) {
		LoadingDialog.showLoading(this);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", userId);
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("my_uid", AccountManager.getInstance().getUid());
		}

		ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				super.onFailure(statusCode, headers, throwable, response);
				if (handler != null) { handler.obtainMessage(HANDLE_LOAD_USER_INFO_UNDO).sendToTarget(); }
				Log.i("devtag", "Track 333333 Fail");
			}

			@Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						JSONObject mUserData = response.getJSONObject("data");
						// The message is built from the handler before the profile is parsed; if
						// UserProfile.parse throws, the catch posts the failure message instead.
						Message msg = handler.obtainMessage(HANDLE_LOAD_USER_INFO_SUCCESS);
						msg.obj = UserProfile.parse(mUserData);
						Log.i("devtag", "Track Share Success data:" + response);
						if (handler != null) {
							msg.sendToTarget();
						}
					} else {
						if (handler != null) { handler.obtainMessage(HANDLE_LOAD_USER_INFO_UNDO).sendToTarget(); }
						Log.i("devtag", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) { handler.obtainMessage(HANDLE_LOAD_USER_INFO_UNDO).sendToTarget(); }
					Log.i("devtag", "Track 22222 Fail");
				}
			}


		});
	}

	/**
	 * Copies whatever text the code view holds, which can be empty before any code is stored.
	 */
	public void copyInviteCode(String code) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("code", code);
		clipboard.setPrimaryClip(clip);
		ToastUtil.showMessage("已复制到剪贴板");
	}

	@Override public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.rl_more:
				intent = new Intent(InvitePartnerActivity.this, FaqWebViewActivity.class);
				intent.putExtra("url_name", "ricepartner_explain_url");
				startActivity(intent);
				break;
			case R.id.tv_invitation_code:
				copyInviteCode(invitationCodeView.getText().toString());
				break;
			case R.id.tv_invite://分享邀请米伙伴
				// shareBean is null before the invite response is parsed or if its share block was
				// absent.
				if (shareBean == null){
					ToastUtil.showMessage("没有分享数据");
				}else{
					SocialShare.showShareDialog(shareBean,InvitePartnerActivity.this);
				}
				break;
			default:
				break;
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitepartner_activity);
		// initViews starts the invite request, so the network load begins with every creation of
		// the activity.
		initViews();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Pending messages are removed before the handler is cleared, so nothing queued runs
		// against a destroyed activity.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		LoadingDialog.dismissLoading();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 邀请米伙伴勾选某个渠道
	 * */
	public void onEventMainThread(ShareTypeState event) {
	    // Uploads only when SocialShare reports a share type other than -1, using its current
	    // channel name.
	    if (SocialShare.getShareType() != -1) {
			uploadShareStatistics(SocialShare.getCurrentChannelName());
	    }
	}

	/**
	 * 邀请米伙伴页面分享统计
	 * */
	public void onEventMainThread(ShareTypeEvent event) {
	    // Same guard as the ShareTypeState handler, but this event triggers the 1703 upload.
	    if (SocialShare.getShareType() != -1) {
			uploadInviteStatistics(SocialShare.getCurrentChannelName());
	    }
	}

	@Override public void onPause() {
		super.onPause();
		// Paired with the register in onResume, so share events reach this activity only while it
		// is in the foreground.
		EventBus.getDefault().unregister(this);
	}

	@Override public void onResume() {
		super.onResume();
		// Registration happens on every resume because onPause unregisters each time.
		EventBus.getDefault().register(this);
	}
}
