/*
 * Shows the user's private chat messages in a swipe-to-refresh ListView with a tap-to-load footer,
 * paging 20 messages per server request. The first load runs from onViewCreated or onShow,
 * whichever finds both the view built and the page visible, and uses DonateCache.chatMessageList
 * instead when it is set. A refresh asks from id 0, while load-more passes the last held message
 * id as a cursor. The static helpers take the page as a parameter and cover load completion,
 * marking read, deleting, opening a chat and clearing a selection.
 */
package com.dalmetia.ricedonate.message.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.im.chat.ChatSession;
import com.dalmetia.ricedonate.message.adapter.ChatMessageListAdapter;
import com.dalmetia.ricedonate.message.model.ChatMessage;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.FooterLoader;
import com.dalmetia.ricedonate.refresh.DataRefresher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessagePage extends BasePage implements OnRefreshListener {

	private View rootView;
	ListView listView;
	FooterLoader footer;
	ChatMessageListAdapter adapter;
	MSwipeRefreshLayout swipeLayout;

	private LoadingDialog loadingDialog;
	/**
	 * Stays true until a first load or cache fill has run. onShow sets it back to true when the
	 * refresher asks for the personal list to be reloaded.
	 */
	public boolean firstLoad = true;
	/**
	 * Set by setLoadFailed and cleared on view creation and on refresh; while it is true, footer
	 * taps do not load more.
	 */
	boolean loadFailed = false;
	/**
	 * Stops overlapping loads from footer taps. It is set before each request and cleared in
	 * onLoadFinished or when the cache is used instead.
	 */
	boolean loading = false;

	/**
	 * Becomes true once the view is built. Before that, loadMessages sends no request, and onShow
	 * waits on it before touching the adapter.
	 */
	private boolean pageActive = false;
	Handler handler = null;

	/**
	 * A raw list of ChatMessage handed to the adapter; it may be the same object as
	 * DonateCache.chatMessageList when filled from the cache.
	 */
	List messages = new ArrayList();

	/**
	 * Holds the start time of the latest request, which is passed to its callback. onRefresh
	 * zeroes it while a load is still running.
	 */
	long lastRefreshTime;

	private boolean visible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.message_list_page, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Created before the adapter is wired, so setHandler below has a handler to pass on.
		handler = new PageHandler(this, this);
		swipeLayout = (MSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
		swipeLayout.setOnRefreshListener(this);

		listView = (ListView) rootView.findViewById(R.id.lv_list);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View footerView = inflater.inflate(R.layout.message_list_footer, null);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A footer tap loads the next page only if the last load did not fail and none is
				// running.
				if (!loadFailed && !loading) {
					loadMessages(false);
				}
			}
		});
		listView.addFooterView(footerView);
		footer = new FooterLoader(footerView);
		adapter = new ChatMessageListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ChatScrollListener(this));
		adapter.setHandler(handler);

		loadFailed = false;
		// loading starts true, so footer taps before the first load ends are ignored. pageActive
		// lets loadMessages send requests from here on.
		loading = true;
		pageActive = true;

		// Loads here only if onShow has already marked the page visible. Otherwise onShow does the
		// first load when it runs.
		if (visible && firstLoad) {
			firstLoad = false;

			if (DonateCache.chatMessageList != null) {
				messages = DonateCache.chatMessageList;
				adapter.setData(messages);
				adapter.notifyDataSetChanged();
				loading = false;
			} else {
				loadMessages(false);
			}
		}
		DataRefresher.getInstance();
		DataRefresher.clearChatFlag();
	}

	/**
	 * Starts a request for up to 20 messages, after turning on the loading indicators. The modal
	 * dialog appears only for a visible, empty list that is not already showing the swipe spinner.
	 */
	private void loadMessages(boolean refreshAction) {
		if (visible && messages.size() == 0) {
			if (!swipeLayout.isRefreshing()) {
				LoadingCancelListener listener = new LoadingCancelListener(this);
				// The dialog is reused if it still exists; dismissLoadingDialog nulls it so a
				// fresh one is made next time.
				if (loadingDialog == null) {
					loadingDialog = LoadingDialog.create(getActivity());
				}
				loadingDialog.setOnCancelListener(listener);
				loadingDialog.show();
			}
		}

		footer.startLoading();
		loading = true;
		footer.showProgress();
		// The loading text is set only for non-refresh loads, while the footer progress shows in
		// both cases.
		if (!refreshAction) {
			footer.showLoadingText(getActivity());
		}

		// Before the view exists no request is sent, though the footer and the loading flag have
		// already been switched on.
		if (pageActive) {
			lastRefreshTime = System.currentTimeMillis();

			Map postData = new HashMap();
			// With messages ending at id 350, a load-more posts last_msg_personal_id 350 and limit
			// 20. A refresh or an empty list posts 0.
			if (!refreshAction && messages.size() != 0) {
				postData.put("last_msg_personal_id",
						String.valueOf(((ChatMessage) messages.get(messages.size() - 1)).id));
			} else {
				postData.put("last_msg_personal_id", String.valueOf(0));
			}
			postData.put("limit", String.valueOf(20));
			postData.put("uid", AccountManager.getInstance().getUid());

			RequestManager.getInstance().request(172, postData,
					new ChatLoadCallback(this, refreshAction, lastRefreshTime));
		}
	}

	/**
	 * Undoes everything loadMessages turned on: the dialog, the loading flag, footer progress and
	 * the swipe spinner.
	 */
	static void onLoadFinished(ChatMessagePage page) {
		page.dismissLoadingDialog();
		page.loading = false;
		page.footer.finishLoading();
		page.footer.hideProgress();
		page.swipeLayout.setRefreshing(false);
	}

	/**
	 * Posts the message id with request 173, and the callback is also given that id.
	 */
	static void markMessageRead(ChatMessagePage page, int messageId) {
		Map postData = new HashMap();
		postData.put("msg_personal_id", String.valueOf(messageId));
		RequestManager.getInstance().request(173, postData, new MessageReadCallback(page, messageId));
	}

	/**
	 * Sends the message id and the user id; the row position goes only to the callback.
	 */
	static void deleteMessage(ChatMessagePage page, int messageId, int position) {
		Map postData = new HashMap();
		postData.put("msg_personal_id", String.valueOf(messageId));
		postData.put("uid", AccountManager.getInstance().getUid());
		RequestManager.getInstance().request(182, postData, new DeleteMessageCallback(page, position));
	}

	/**
	 * Opens the chat screen for the message's sender, passing their uid and name as intent extras.
	 */
	static void openChat(ChatMessagePage page, ChatMessage chatMessage) {
		Intent intent = new Intent(page.getActivity(), ChatPage.class);
		intent.putExtra("target_uid_intent_key", chatMessage.uid);
		intent.putExtra("target_name_intent_key", chatMessage.name);
		page.startActivity(intent);
	}

	static void setLoadFailed(ChatMessagePage page) {
		page.loadFailed = true;
	}

	/* clears the first selected message; returns whether one was found */
	static boolean clearSelection(ChatMessagePage page) {
		int msgSize = page.messages.size();
		for (int i = 0; i < msgSize; i++) {
			ChatMessage cm = (ChatMessage) page.messages.get(i);
			if (cm.selected) {
				cm.selected = false;
				page.adapter.setData(page.messages);
				page.adapter.notifyDataSetChanged();
				// Returns at once, so any later selected rows stay selected until another call.
				return true;
			}
		}
		return false;
	}

	static void loadMore(ChatMessagePage page) {
		page.loadMessages(false);
	}

	/**
	 * Safe to call when no dialog exists; nulling the field makes loadMessages create a new dialog
	 * next time.
	 */
	final void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public final void onShow() {
		super.onShow();
		DataRefresher.getInstance();
		if (DataRefresher.needsRefresh("personal")) {
			messages = new ArrayList();
			DonateCache.chatMessageList = null;
			firstLoad = true;
		}
		ChatSession.setMessageListVisible(true);
		visible = true;
		if (firstLoad && pageActive) {
			firstLoad = false;

			if (DonateCache.chatMessageList != null) {
				messages = DonateCache.chatMessageList;
				adapter.setData(messages);
				adapter.notifyDataSetChanged();
				loading = false;
				// A count below the page size of 20 means no further page is expected, so the
				// footer prompt is cleared; for 12 cached messages the text becomes empty.
				if (messages.size() < 20) {
					footer.showText("");
				}
				if (messages.size() == 0) {
					// An empty list replaces the footer with the empty-state text and image.
					footer.showEmpty("\u6682\u65e0\u79c1\u4fe1", R.drawable.no_msg);
				}
			} else {
				loadMessages(false);
			}
		} else if (pageActive) {
			// On later shows there is no request; this only redraws or shows the empty state.
			loading = false;
			if (messages.size() == 0) {
				footer.showEmpty("\u6682\u65e0\u79c1\u4fe1", R.drawable.no_msg);
			} else {
				adapter.setData(messages);
				adapter.notifyDataSetChanged();
				if (messages.size() < 20) {
					footer.showText("");
				}
			}
		}
	}

	@Override
	public final void onHide() {
		super.onHide();
		// Tells the chat session the list is no longer on screen, matching onPause and
		// onDestroyView.
		ChatSession.setMessageListVisible(false);
		visible = false;
	}

	@Override
	protected final void markAllRead() {
		// Zeroes each unread row's count locally and sends a single request for the whole personal
		// message type, only if at least one row was unread. For example, three unread rows give
		// one request, not three.
		int unreadCount = 0;
		int msgSize = messages.size();
		for (int i = 0; i < msgSize; i++) {
			ChatMessage cm = (ChatMessage) messages.get(i);
			if (!cm.isRead()) {
				cm.unreadCount = 0;
				unreadCount++;
			}
		}
		if (unreadCount > 0) {
			Map postData = new HashMap();
			postData.put("message_type", "personal");
			postData.put("uid", AccountManager.getInstance().getUid());

			RequestManager.getInstance().request(94, postData, new MarkReadCallback());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ChatSession.setMessageListVisible(true);
		// Redraws on return, so changes made while the page was paused show up.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		ChatSession.setMessageListVisible(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ChatSession.setMessageListVisible(false);
		rootView = null;
		adapter.release();
		// Pending messages with codes 0 through 9 are removed before the handler reference is
		// dropped.
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
		handler.removeMessages(5);
		handler.removeMessages(6);
		handler.removeMessages(7);
		handler.removeMessages(8);
		handler.removeMessages(9);
		handler = null;
		dismissLoadingDialog();
	}

	@Override
	public void onRefresh() {
		// If a load is still running, lastRefreshTime is zeroed before the new request sets its
		// own time.
		if (this.loading) {
			this.lastRefreshTime = 0;
			footer.hideProgress();
		}
		// Clearing loadFailed lets footer taps load again after a manual refresh.
		loadFailed = false;
		loadMessages(true);
	}
}
