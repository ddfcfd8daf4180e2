/*
 * One friend list as a fragment page: one ListView with a footer, one FriendListAdapter and one
 * items list, loaded 10 at a time from items.size(). tabType 0 loads follows with code 150, and
 * any other value loads fans with code 151. The first load needs both onPageShown, which sets
 * pageReady, and onViewCreated, which sets pageLoaded; whichever comes second triggers it, and
 * firstLoad keeps it to one. Follow, unfollow, remove and profile requests share one
 * LoadingDialog.
 */
package com.dalmetia.ricedonate.im;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.program.model.FooterLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 好友列表分页
public class FriendsPage extends BaseFragment implements View.OnClickListener {

	/**
	 * Must be set through setUserId before the first load, because it goes out as the uid
	 * parameter.
	 */
	private String userId; // 好友列表的用户id
	private View rootView;
	LoadingDialog progressDialog;
	private View footerView;
	private ListView listView;
	FooterLoader footerHelper;
	/**
	 * Read by cancelFollow and addFollow so their callbacks know which kind of list they change.
	 */
	boolean isFollows = true;
	List items = new ArrayList();
	FriendListAdapter adapter;

	long followsRequestTime;
	long fansRequestTime;
	long requestTime;

	Handler handler = new FriendsPageHandler(this, this);

	/**
	 * pageReady marks the page as shown and pageLoaded marks the view as built; the first load
	 * needs both.
	 */
	private boolean pageReady = false;
	private boolean pageLoaded = false;
	private boolean firstLoad = true;

	/**
	 * The default of -1 is not 0, so an unset page loads fans.
	 */
	private int tabType = -1;

	public static void noOp() {
	};

	public FriendsPage() {
	}

	public final void setTabType(int tabType) {
		this.tabType = tabType;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Loads the next page of the current tab from items.size().
	 */
	public final void loadCurrentTab() {
		if (tabType == 0) {
			loadPage(true);
		} else {
			loadPage(false);
		}
	}

	@Override
	public final void onPageShown() {
		super.onPageShown();

		pageReady = true;
		// Covers the case where the view was built before the page was shown.
		if (firstLoad && pageLoaded) {
			firstLoad = false;
			if (tabType == 0) {
				loadPage(true);
			} else {
				loadPage(false);
			}
		}
	}

	public boolean isVisibleToUser;

	public void onClick(View v) {
		int viewId = v.getId();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.friend_page, container, false);
		return rootView;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Replaces the handler made at construction, so the adapter gets a handler built for this
		// view.
		handler = new FriendsPageHandler(this, this);

		// 底部视图
		footerView = getActivity().getLayoutInflater().inflate(R.layout.program_list_footer_friend, null);
		footerHelper = new FooterLoader(footerView);

		listView = (ListView) rootView.findViewById(R.id.lv_list);
		listView.setOnScrollListener(new PageScrollListener(this));
		// 为列表设置底部
		listView.addFooterView(footerView);

		// 设置列表的适配器
		adapter = new FriendListAdapter(getActivity());
		listView.setAdapter(adapter);

		// 列表的操作，在此处理
		adapter.setHandler(handler);

		// Covers the case where the page was shown before the view existed; pageLoaded is set
		// after this check.
		if (pageReady && firstLoad) {
			firstLoad = false;
			if (tabType == 0) {
				loadPage(true);
			} else {
				loadPage(false);
			}
		}
		pageLoaded = true;
	}

	private void showProgress(DialogInterface.OnCancelListener cancelListener) {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(getActivity());
		}
		if (cancelListener != null) {
			progressDialog.setOnCancelListener(cancelListener);
		}
		progressDialog.show();
	}

	/**
	 * Uses code 158 with a partner_uid parameter, not follow_uid.
	 */
	void removeFriend(String partnerUid) {
		showProgress(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("partner_uid", partnerUid);
		RequestManager.getInstance().request(158, params, new PageFollowCallback(this, partnerUid));
	}

	private void loadPage(boolean isFollows) {
		if (isFollows) {
			followsRequestTime = System.currentTimeMillis();
		} else {
			fansRequestTime = System.currentTimeMillis();
		}

		Map<String, String> params = new HashMap<String, String>();
		if (isFollows) {
			// Both tabs page from the same items list, so the offset is its current size either
			// way.
			params.put("start", String.valueOf(items.size()));
		} else {
			params.put("start", String.valueOf(items.size()));
		}
		params.put("limit", String.valueOf(10));
		params.put("my_uid", AccountManager.getInstance().getUid());
		params.put("uid", userId);

		int requestCode = isFollows ? 150 : 151;
		RequestManager.getInstance().request(requestCode, params, new LoadPageCallback(this, isFollows, isFollows ? followsRequestTime : fansRequestTime));
	}

	void cancelFollow(String followUid) {
		boolean isFollows = this.isFollows;
		showProgress(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("follow_uid", followUid);
		RequestManager.getInstance().request(153, params, new PageCancelFollowCallback(this, followUid, isFollows));
	}

	void addFollow(String followUid) {
		boolean isFollows = this.isFollows;
		showProgress(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("follow_uid", followUid);
		RequestManager.getInstance().request(152, params, new PageAddFollowCallback(this, followUid, isFollows));
	}

	/**
	 * Gives the adapter the current items and redraws; call it after items change.
	 */
	void refreshList() {
		adapter.setData(items);
		adapter.notifyDataSetChanged();
	}

	// 请求用户信息，进入个人主页
	void openUserPage(String uid) {
		showProgress(new PageCancelListener(this));
		// The send time goes with the callback so that a reply can be checked against the latest
		// request.
		requestTime = System.currentTimeMillis();
		long markTime = requestTime;
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("my_uid", AccountManager.getInstance().getUid());
		RequestManager.getInstance().request(36, params, new PageUserInfoCallback(this, markTime));
	}

	/**
	 * Nulling the field makes the next showProgress create a new dialog.
	 */
	void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
