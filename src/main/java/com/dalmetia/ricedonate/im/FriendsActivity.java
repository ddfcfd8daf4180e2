/*
 * Shows a user's two friend lists, the people they follow and their fans, in two swipe-to-refresh
 * layouts that share one FriendListAdapter. refreshTabs points that adapter at whichever list
 * isFollowsTab selects. Each list has its own done and loading flags, footer loader and request
 * timestamp. requestList asks for 10 items from offset 0 or from the list's current size, and
 * passes the send time to LoadListCallback. Follow, unfollow and profile requests share one
 * LoadingDialog. onCreate wires every view before starting requests, and onDestroy undoes the
 * EventBus registration and clears pending handler messages.
 */
package com.dalmetia.ricedonate.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.dalmetia.ricedonate.data.DataRefresher;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.institution.navigation.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.FooterLoader;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareManager;
import com.torletor.demo.frame.SocialShareHelper;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 好友列表界面，可查看自己或别人的关注和粉丝
public class FriendsActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Comes from the launching intent; onCreate finishes the activity when it is missing or empty.
	 */
	private String userId; // 好友列表的用户id
	private View contentRoot; // 主内容区域

	private LoadingDialog progressDialog;

	private TextView followsTab;
	private TextView fansTab;

	private View newFansMark;

	MSwipeRefreshLayout followsLayout;
	MSwipeRefreshLayout fansLayout;

	private ListView followsList;
	private ListView fansList;

	private View followsFooterView;
	private View fansFooterView;

	/**
	 * Built in onCreate with four invite or share entries, each an icon and a label.
	 */
	private List shareItems;

	FooterLoader followsFooterHelper;
	FooterLoader fansFooterHelper;

	/**
	 * Decides which list is shown, and which list loadData, onItemClick, onRefresh and the follow
	 * calls act on.
	 */
	boolean isFollowsTab = true;

	List follows = new ArrayList();
	List fans = new ArrayList();

	FriendListAdapter adapter;

	/**
	 * A footer click loads more only while the list's done and loading flags are both false;
	 * onRefresh clears done.
	 */
	boolean followsDone = false;
	boolean fansDone = false;
	boolean followsLoading = false;
	boolean fansLoading = false;

	/**
	 * From the intent; only when true does the invite button appear and the new-fans mark follow
	 * DataRefresher.
	 */
	boolean showMyself;

	ListView mainList;

	/**
	 * Send times of the latest request per list, each handed to its callback by value; onRefresh
	 * zeroes a stamp so it no longer equals the one an in-flight callback holds.
	 */
	long followsRequestTime;
	long fansRequestTime;
	long requestTime;

	SocialShareHelper shareHelper;

	/**
	 * Given to the adapter in onCreate so that row actions reach the activity; onDestroy clears
	 * its queued messages.
	 */
	Handler handler = new FriendsActivityHandler(this, this);

	/**
	 * Called after a tab switch and once in onCreate before any data arrives, so it must work on
	 * empty lists.
	 */
	final void refreshTabs() {
		if (showMyself) {
			// The mark appears only when the "friend" new-mark is set and the lists belong to the
			// current user.
			if (DataRefresher.getInstance().hasNewMark("friend")) {
				newFansMark.setVisibility(View.VISIBLE);
			} else {
				newFansMark.setVisibility(View.INVISIBLE);
			}
		} else {
			newFansMark.setVisibility(View.INVISIBLE);
		}
		contentRoot.setVisibility(View.VISIBLE);
		if (isFollowsTab) {
			followsTab.setTextColor(Color.parseColor("#F16400"));
			fansTab.setTextColor(Color.parseColor("#959595"));
			followsLayout.setVisibility(View.VISIBLE);
			fansLayout.setVisibility(View.GONE);
			// Both ListViews share the one adapter, so switching tabs swaps its data and its
			// followsMode flag.
			adapter.setData(follows);
			adapter.followsMode = true;
			if (showMyself && follows.size() == 0 && followsDone) {
				contentRoot.setVisibility(View.VISIBLE);
			}
		} else {
			followsTab.setTextColor(Color.parseColor("#959595"));
			fansTab.setTextColor(Color.parseColor("#F16400"));
			followsLayout.setVisibility(View.GONE);
			fansLayout.setVisibility(View.VISIBLE);
			adapter.setData(fans);
			adapter.followsMode = false;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reuses the dialog while it exists; a null listener leaves any listener that was already set
	 * in place.
	 */
	private void showProgress(DialogInterface.OnCancelListener cancelListener) {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(this);
		}
		if (cancelListener != null) {
			progressDialog.setOnCancelListener(cancelListener);
		}
		progressDialog.show();
	}

	// 分享邀请到指定平台
	void shareToPlatform(int platform) {
		// The same fixed invite title, image, link and text go to every platform; only the
		// platform code changes.
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.title = "快来下载乐善吧！";
		shareInfo.imageUrl = "http://img.charity-app.example/message/icon.png";
		shareInfo.url = "http://www.charity-app.example";
		shareInfo.description = "乐善提倡“健康生活，快乐公益”的健康方式，通过健康功能即可轻松帮助别人，是国内第一的公益APP。";
		ShareManager.share(shareHelper, shareInfo, null, this, platform, shareInfo.url);
	}

	void cancelFollow(String followUid) {
		// Saves the tab at call time so the callback updates the right list even if the user
		// switches tabs before the reply.
		boolean isFollows = isFollowsTab;
		showProgress(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("follow_uid", followUid);
		RequestManager.getInstance().request(153, params, new CancelFollowCallback(this, followUid, isFollows));
	}

	// 结束列表的刷新和加载状态
	void finishLoading(boolean isFollows) {
		// Both refresh spinners stop whichever list finished, but only that list's loading flag
		// and footer spinner are reset.
		if (isFollows) {
			followsLoading = false;
			followsLayout.setRefreshing(false);
			fansLayout.setRefreshing(false);
			followsFooterHelper.hideLoading();
		} else {
			fansLoading = false;
			followsLayout.setRefreshing(false);
			fansLayout.setRefreshing(false);
			fansFooterHelper.hideLoading();
		}
	}

	/**
	 * With first true the request starts at offset 0; otherwise it continues from the list's size,
	 * and only then is the footer helper bound to this activity.
	 */
	private void loadData(boolean first) {
		if (isFollowsTab) {
			followsLoading = true;
			followsFooterHelper.show();
			followsFooterHelper.showLoading();
			if (!first) {
				followsFooterHelper.bindContext(this);
			}
			requestList(first, true);
		} else {
			fansLoading = true;
			fansFooterHelper.show();
			fansFooterHelper.showLoading();
			if (!first) {
				fansFooterHelper.bindContext(this);
			}
			requestList(first, false);
		}
	}

	// 列表请求
	private void requestList(boolean loadDefault, boolean loadFollows) {
		if (loadFollows) {
			followsRequestTime = System.currentTimeMillis();
		} else {
			fansRequestTime = System.currentTimeMillis();
		}

		Map<String, String> params = new HashMap<String, String>();
		if (loadDefault) {
			params.put("start", String.valueOf(0));
		} else {
			if (loadFollows) {
				// With 20 follows loaded, start is 20 and limit 10 asks for items 20 to 29.
				params.put("start", String.valueOf(follows.size()));
			} else {
				params.put("start", String.valueOf(fans.size()));
			}
		}
		params.put("limit", String.valueOf(10));
		params.put("my_uid", AccountManager.getInstance().getUid());
		params.put("uid", userId);

		// Code 150 fetches follows and 151 fetches fans, and the matching timestamp goes with the
		// callback.
		int requestCode = loadFollows ? 150 : 151;
		RequestManager.getInstance().request(requestCode, params, new LoadListCallback(this, loadDefault, loadFollows, loadFollows ? followsRequestTime : fansRequestTime));
	}

	/**
	 * The field is nulled only when the dialog was showing, so the next showProgress then creates
	 * a new one.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	void addFollow(String followUid) {
		// Saves the tab at call time, as cancelFollow does, and sends request code 152.
		boolean isFollows = isFollowsTab;
		showProgress(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("follow_uid", followUid);
		RequestManager.getInstance().request(152, params, new AddFollowCallback(this, followUid, isFollows));
	}

	// 收到事件时提示消息
	public void onEventMainThread(ProgramEvent event) {
		ToastUtil.showToast(this, event.message + "");
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Switching tabs only changes what is shown; it starts no request.
	 */
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.btn_right:
			startActivity(new Intent(this, InviteActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.rl_follows:
			isFollowsTab = true;
			refreshTabs();
			break;
		case R.id.rl_fans:
			isFollowsTab = false;
			refreshTabs();
			break;
		default:
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main_page);

		// 初始化数据
		Intent intent = getIntent();
		// Stays false unless the user id extra exists and is non-empty, and then the activity
		// finishes before setting up any view.
		boolean hasData = false;
		if (intent.hasExtra("intent_key_userid")) {
			userId = intent.getStringExtra("intent_key_userid");
			isFollowsTab = intent.getBooleanExtra("intent_key_is_show_follow", true);
			showMyself = intent.getBooleanExtra("intent_key_is_show_myself", false);

			if (!TextUtils.isEmpty(userId)) {
				hasData = true;
			}
		}
		if (!hasData) {
			ToastHelper.showToast(this, "抱歉，参数错误", false);
			finish();
			return;
		}

		// Both lists count as loading before their first requests, so footer clicks cannot start a
		// duplicate load.
		followsDone = false;
		// 两个列表默认为正在加载状态
		followsLoading = true;
		fansDone = false;
		fansLoading = true;

		// 设置标题栏
		this.findViewById(R.id.btn_back).setOnClickListener(this);
		this.findViewById(R.id.btn_right).setOnClickListener(this);
		((TextView) this.findViewById(R.id.title)).setText("好友列表");
		((ImageButton) this.findViewById(R.id.btn_right)).setImageResource(R.drawable.ic_add_friend);
		// The add-friend button is made visible only for the current user's own lists.
		if (showMyself) {
			this.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		}

		newFansMark = findViewById(R.id.iv_new_fans_mark);

		mainList = (ListView) findViewById(R.id.lv_list);
		mainList.setHeaderDividersEnabled(false);
		mainList.setFooterDividersEnabled(false);
		new ShareMenuAdapter(this);
		shareItems = new ArrayList();
		shareItems.add(new ShareMenuItem(R.drawable.social_ic_sina_weibo, "邀请新浪微博好友"));
		shareItems.add(new ShareMenuItem(R.drawable.social_ic_weixin, "邀请微信好友"));
		shareItems.add(new ShareMenuItem(R.drawable.social_ic_timeline, "分享到朋友圈"));
		shareItems.add(new ShareMenuItem(R.drawable.social_ic_qq, "邀请QQ好友"));
		mainList.setOnItemClickListener(new ItemClickListener(this));

		// 内容区域
		contentRoot = findViewById(R.id.ll_content_root);

		followsTab = (TextView) findViewById(R.id.tv_follows);
		fansTab = (TextView) findViewById(R.id.tv_fans);
		findViewById(R.id.rl_follows).setOnClickListener(this);
		findViewById(R.id.rl_fans).setOnClickListener(this);

		followsLayout = (MSwipeRefreshLayout) findViewById(R.id.follows_swipe_layout);
		followsLayout.setOnRefreshListener(this);
		fansLayout = (MSwipeRefreshLayout) findViewById(R.id.fans_swipe_layout);
		fansLayout.setOnRefreshListener(this);
		// The fans layout starts hidden; refreshTabs then shows whichever layout isFollowsTab
		// selects.
		fansLayout.setVisibility(View.GONE);

		followsList = (ListView) findViewById(R.id.lv_follows_list);
		followsList.setHeaderDividersEnabled(false);
		followsList.setFooterDividersEnabled(false);

		fansList = (ListView) findViewById(R.id.lv_fans_list);
		fansList.setHeaderDividersEnabled(false);
		fansList.setFooterDividersEnabled(false);

		// 底部视图
		followsFooterView = getLayoutInflater().inflate(R.layout.program_list_footer_friend, null);
		// A tap on the footer loads the next page unless the list is finished or a load is already
		// running.
		followsFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!followsDone && !followsLoading) {
					loadData(false);
				}
			}
		});
		followsFooterHelper = new FooterLoader(followsFooterView);

		fansFooterView = getLayoutInflater().inflate(R.layout.program_list_footer_friend, null);
		fansFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!fansDone && !fansLoading) {
					loadData(false);
				}
			}
		});
		fansFooterHelper = new FooterLoader(fansFooterView);

		// 为两个列表设置底部
		followsList.addFooterView(followsFooterView);
		fansList.addFooterView(fansFooterView);

		// 设置列表的适配器
		adapter = new FriendListAdapter(this);
		// Starts the adapter on an empty list so the first refreshTabs call has data to swap.
		adapter.setData(new ArrayList());
		followsList.setAdapter(adapter);
		fansList.setAdapter(adapter);

		// 设置滚动时能够加载更多
		ListScrollListener scrollListener = new ListScrollListener(this);
		followsList.setOnScrollListener(scrollListener);
		fansList.setOnScrollListener(scrollListener);

		// 设置列表的点击事件
		followsList.setOnItemClickListener(this);
		fansList.setOnItemClickListener(this);

		refreshTabs();

		shareHelper = new SocialShareHelper();
		shareHelper.attachActivity(this);

		// 对两个列表的操作，在此处理
		adapter.setHandler(handler);

		// 两个列表开始加载数据
		followsLoading = true;
		followsFooterHelper.show();
		followsFooterHelper.showLoading();
		requestList(false, true);

		fansLoading = true;
		fansFooterHelper.show();
		fansFooterHelper.showLoading();
		requestList(false, false);

		// Registers for ProgramEvent only after setup, so events never reach an unbuilt screen.
		EventBus.getDefault().register(this);
	}

	protected void onDestroy() {
		super.onDestroy();

		if (adapter != null) {
			// The adapter can be null only when onCreate finished early because the extras were
			// invalid.
			adapter.release();
		}

		// Clears the listed message codes so that no queued handler work runs against a destroyed
		// activity.
		handler.removeMessages(3);
		handler.removeMessages(4);
		handler.removeMessages(5);
		handler.removeMessages(6);
		handler.removeMessages(11);
		handler.removeMessages(12);
		handler.removeMessages(1000);

		dismissProgress();
		if (shareHelper != null) {
			shareHelper.release();
		}

		EventBus.getDefault().unregister(this);
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// 点击进入个人主页或者公益机构
		if (position >= 0) {
			FriendItem friendItem = null;
			if (isFollowsTab) {
				if (follows.size() > 0 && follows.size() > position) {
					friendItem = (FriendItem) follows.get(position);
				}
			} else {
				if (fans.size() > 0 && fans.size() > position) {
					friendItem = (FriendItem) fans.get(position);
				}
			}
			if (friendItem != null) {
				// 如果为公益机构，则进详情
				if (friendItem.user.type == 22) {
					InstitutionNavigator.getInstance().open(this, 2, friendItem.user.uid);
				} else {
					String userId = friendItem.user.uid;
					showProgress(new CancelListener(this));
					// The stamp goes with UserInfoCallback so that a reply can be matched to the
					// latest tap after a cancel.
					requestTime = System.currentTimeMillis();
					final long markTime = requestTime;

					Map params = new HashMap();
					params.put("uid", userId);
					params.put("my_uid", AccountManager.getInstance().getUid());
					RequestManager.getInstance().request(36, params, new UserInfoCallback(this, markTime));
				}
			}
		}
	}

	/**
	 * Stops any running load for the visible list, clears its done flag and reloads it from offset
	 * 0.
	 */
	public void onRefresh() {
		if (isFollowsTab) {
			if (followsLoading) {
				followsRequestTime = 0;
				followsFooterHelper.hideLoading();
			}
			followsDone = false;
			loadData(true);
		} else {
			if (fansLoading) {
				fansRequestTime = 0;
				fansFooterHelper.hideLoading();
			}
			fansDone = false;
			loadData(true);
		}
	}

	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so on first start the visible list gets a third,
		// offset-0 request alongside the two onCreate requests.
		loadData(true);
	}
}
