/*
 * Add-friend screen with four fixed social invite entries, a search box and an overlay list of
 * matching users. Tapping the box puts the send button into search mode. A search then resets
 * paging and requests results by keyword, offset and page size. Follow, unfollow, user-info and
 * share-info requests go through the static helpers. Their callbacks get the activity, and the
 * search and user-info callbacks also get the send time kept in the matching field. The back key
 * and back button first hide the overlay and leave only when it is already hidden.
 */
package com.dalmetia.ricedonate.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteActivity extends Activity implements View.OnClickListener {
	
	private ListView resultList;
	private List shareItems;
	private ShareMenuAdapter shareAdapter;
	
	private ListView friendList;
	FriendListAdapter friendAdapter;
	List friends = new ArrayList();
	/**
	 * Set by setReachedEnd; cleared whenever a new keyword search starts.
	 */
	boolean reachedEnd = false;
	boolean searching = false; //是否进入查找
	/**
	 * Send times of the latest search and user-info requests, handed to their callbacks;
	 * clearSearchRequestTime and clearUserInfoRequestTime reset them to 0.
	 */
	long searchRequestTime;
	long userInfoRequestTime;
	TextView sendButton;
	private EditText searchInput;
	/** 搜索内容 */
	private String keyword = "";
	View contentRoot;
	Handler handler = new InviteHandler(this, this);
	SocialShareHelper shareHelper;
	private LoadingDialog progressDialog;
	
	/**
	 * Share content read by share(); it must be set first, since its content field is dereferenced
	 * directly.
	 */
	ShareInfo friend;

	/**
	 * Creates the loading dialog on first use and reuses it until dismissProgress drops it; a null
	 * listener leaves any cancel listener already on a reused dialog in place.
	 */
	final void showProgress(DialogInterface.OnCancelListener onCancelListener) {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(this);
		}
		if (onCancelListener != null) {
			progressDialog.setOnCancelListener(onCancelListener);
		}
		progressDialog.show();
	}

	/**
	 * Returns false when it had to hide the visible overlay and true when nothing was showing, so
	 * callers leave the screen only on true.
	 */
	final boolean hideContentRoot() {
		boolean finished = true;
		if (contentRoot.getVisibility() == View.VISIBLE) {
			contentRoot.setVisibility(View.INVISIBLE);
			finished = false;
		}
		return finished;
	}

	/**
	 * Drops the reference after dismissing, so the next showProgress builds a fresh dialog without
	 * the old cancel listener.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_invite_page);
		
		findViewById(R.id.btn_back).setOnClickListener(new InviteActivity$1(this));
		
		((TextView)findViewById(R.id.title)).setText("添加好友");
		
		this.resultList = (ListView)findViewById(R.id.lv_list);
		this.resultList.setHeaderDividersEnabled(false);
		this.resultList.setFooterDividersEnabled(false);
		
		shareAdapter = new ShareMenuAdapter(this);
		
		shareItems = new ArrayList();
		shareItems.add(new ShareMenuItem(R.drawable.social_ic_sina_weibo, "邀请新浪微博好友"));
		shareItems.add(new ShareMenuItem(R.drawable.social_ic_weixin, "邀请微信好友"));
		shareItems.add(new ShareMenuItem(R.drawable.social_ic_timeline, "分享到朋友圈"));
		shareItems.add(new ShareMenuItem(R.drawable.social_ic_qq, "邀请QQ好友"));
		
		shareAdapter.setData(shareItems);
		resultList.setAdapter(shareAdapter);
		resultList.setOnItemClickListener(new InviteItemClickListener(this));
		sendButton = (TextView) findViewById(R.id.tv_send);
		sendButton.setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.edit_input);
		searchInput.setOnClickListener(this);
		findViewById(R.id.rl_bar).requestFocus();
		contentRoot = findViewById(R.id.ll_content_root);
		// The results overlay starts hidden and is hidden again by back presses or a tap on it.
		contentRoot.setVisibility(View.INVISIBLE);
		contentRoot.setOnClickListener(this);
		friendList = (ListView)findViewById(R.id.lv_friend_list);
		friendList.setOnScrollListener(new InviteScrollListener(this));
		friendAdapter = new FriendListAdapter(this);
		friendAdapter.setData(friends);
		friendList.setAdapter(friendAdapter);
		friendList.setOnItemClickListener(new FriendItemClickListener(this));
		shareHelper = new SocialShareHelper();
		shareHelper.attachActivity(this);
		friendAdapter.setHandler(handler);
	}

	@Override
	public void onBackPressed() {
		if (hideContentRoot()) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		friendAdapter.release();
		// Pending messages for each code the handler may hold are removed so none is handled after
		// destruction.
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
		handler.removeMessages(5);
		handler.removeMessages(6);
		handler.removeMessages(7);
		handler.removeMessages(8);
		handler.removeMessages(1000);
		dismissProgress();
		shareHelper.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_input:
			// The button's label is the only record of search mode.
			sendButton.setText("搜 索");
			break;
		case R.id.tv_send: {
			searching = false;
			// In search mode, non-empty input starts a fresh search; in any other mode the button
			// clears the input and hides the overlay.
			if(sendButton.getText().toString().equals("搜 索")) {
				String input = searchInput.getText().toString();
				if (TextUtils.isEmpty(input)) {
					ToastHelper.showToast(this, "请输入相关用户名", false);
				} else {
					keyword = input;
					// Clearing the list and reachedEnd resets the paging offset to 0 for the new
					// keyword.
					friends.clear();
					reachedEnd = false;
					friendAdapter.notifyDataSetChanged();
					searchFriends();
				}
			} else {
					sendButton.setText("搜 索");
					searchInput.setText("");
					hideContentRoot();
			}
			break;
		}
		case R.id.ll_content_root: {
			hideContentRoot();
			break;
		}
		}
	}
	
	final void searchFriends() {
		showProgress(new ProgressCancelListener(this));		
		
		searchRequestTime = System.currentTimeMillis();
		long requestTime = searchRequestTime;
		HashMap params = new HashMap();
		params.put("keyword",this.keyword);
		// Paging offset is the number of friends already loaded, 10 per page. A new keyword clears
		// the list first, so it starts at 0.
		params.put("start",friends.size() + "");
		params.put("limit","10");
		if (AccountManager.getInstance().isLogin()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		RequestManager requestManager = RequestManager.getInstance();
		requestManager.request(37, params,new SearchCallback(this, requestTime));
	}

	static void requestShareInfo(InviteActivity activity, int type) {
		HashMap params = new HashMap();
		params.put("uid", AccountManager.getInstance().getUid());
		// Every share-info request asks for module 72; type is only passed on to the callback.
		params.put("module", "72");
		RequestManager requestManager = RequestManager.getInstance();
		requestManager.request(88, params, new ShareInfoCallback(activity, type));
	}

	static void unfollow(InviteActivity activity, String followUid) {
		activity.showProgress(null);
		HashMap params = new HashMap();
		// uid is sent only while logged in; follow_uid is always sent.
		if (AccountManager.getInstance().isLogin()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("follow_uid", followUid);
		RequestManager requestManager = RequestManager.getInstance();
		requestManager.request(153, params, new UnfollowCallback(activity, followUid));
	}

	static void share(InviteActivity activity, int type) {
		// Shares activity.friend through the helper attached in onCreate, using its content as the
		// text.
		ShareUtil.share(activity.shareHelper, activity.friend, null, activity, type, activity.friend.content);
	}

	static void follow(InviteActivity activity, String followUid) {
		activity.showProgress(null);
		HashMap params = new HashMap();
		if (AccountManager.getInstance().isLogin()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("follow_uid", followUid);
		RequestManager requestManager = RequestManager.getInstance();
		requestManager.request(152, params, new FollowCallback(activity, followUid));
	}

	static void requestUserInfo(InviteActivity activity, String uid) {
		activity.showProgress(new UserInfoCancelListener(activity));
		// The stored time is passed to UserInfoCallback along with the activity.
		activity.userInfoRequestTime = System.currentTimeMillis();
		long requestTime = activity.userInfoRequestTime;
		HashMap params = new HashMap();
		params.put("uid", uid);
		if (AccountManager.getInstance().isLogin()) {
			params.put("my_uid", AccountManager.getInstance().getUid());
		}
		RequestManager requestManager = RequestManager.getInstance();
		requestManager.request(36, params, new UserInfoCallback(activity, requestTime));
	}

	static void setReachedEnd(InviteActivity activity) {
		activity.reachedEnd = true;
	}

	static void clearUserInfoRequestTime(InviteActivity activity) {
		activity.userInfoRequestTime = 0L;
	}

	static void clearSearchRequestTime(InviteActivity activity) {
		activity.searchRequestTime = 0L;
	}
}
