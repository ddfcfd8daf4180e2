/*
 * Drives a paged notice list whose single footer row is both status line and button. load() marks
 * the page as loading, asks request 901 for a window of notices, then appends to or replaces the
 * list and updates the footer. reload() and loadMore() are the two entry points: the footer
 * listeners reach them, and so does whichever of refresh() and onViewCreated() runs second, once
 * the view exists and the tab is visible. The notice list is the same object as
 * DonateCache.recentCache, so read flags set here also stay in the cache.
 */
package com.dalmetia.ricedonate.message.page;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.entry.JumpTemporaryPage;
import com.dalmetia.ricedonate.fetchrice.riceknow.RiceKnowActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.message.entity.Notice;
import com.dalmetia.ricedonate.program.model.DonateCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Project news tab of the message centre: the user's in-app notices (901), 20 a page, newest
 * first. A notice is parsed the way PushTempPage parses them (forward id in type, forward module
 * in status, message id in count); tapping it opens what it points to and marks it read (903),
 * "read all" marks them all read (904). The list is kept in DonateCache.recentCache between
 * openings; the message centre sets needReload when new project news arrives.
 */
public class ProjecNewsPage extends MBaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Also the end test: a reply with fewer than 20 notices means there are no more.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * True from the start of load() until its reply arrives; meanwhile the footer shows the
	 * loading text and ignores load-more clicks.
	 */
	boolean loading = false;
	/**
	 * Set when the last load failed; the footer then offers a reload from the start instead of
	 * loading more.
	 */
	boolean loadFailed = false;
	/**
	 * Starts true, so the first time the tab is shown it always loads; reload() clears it.
	 */
	boolean needReload = true;

	private boolean visible = false;
	/**
	 * Set when a reply held fewer than PAGE_SIZE notices; while it is set, loadMore() does
	 * nothing.
	 */
	private boolean endReached = false;
	private ListView listView;
	private View footerView;
	private TextView footerText;
	private NewsAdapter adapter;
	/**
	 * On reload this list is replaced, not cleared; when a cached list exists, that list is
	 * adopted instead.
	 */
	private List<Notice> notices = new ArrayList<Notice>();

	/**
	 * Starts again at offset 0 and swaps the whole list for the reply.
	 */
	static void reload(ProjecNewsPage page) {
		page.needReload = false;
		page.endReached = false;
		page.load(0, true);
	}

	/**
	 * The offset is the number of notices already held: with 40 shown, the next request asks for
	 * start 40 and limit 20.
	 */
	static void loadMore(ProjecNewsPage page) {
		if (!page.endReached) {
			page.load(page.notices.size(), false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.message_list_page, container, false);
		listView = (ListView) rootView.findViewById(R.id.lv_list);
		footerView = inflater.inflate(R.layout.common_footer, null);
		footerText = (TextView) footerView.findViewById(R.id.tv_click_try_again_error);
		footerView.findViewById(R.id.ll_normal_common).setVisibility(View.GONE);
		footerView.findViewById(R.id.ll_error_common).setVisibility(View.VISIBLE);
		footerView.setOnClickListener(new LoadMoreClickListener(this));
		listView.addFooterView(footerView);
		// Shows the cached list at once; refresh() or onViewCreated() then decides whether to
		// fetch it again.
		if (DonateCache.recentCache != null) {
			notices = DonateCache.recentCache;
		}
		adapter = new NewsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		updateFooter();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Covers the case where refresh() ran before the view existed: refresh() then only set
		// visible, and the load happens here instead.
		if (visible && (needReload || DonateCache.recentCache == null)) {
			reload(this);
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		visible = true;
		// listView is null until onCreateView has run; in that case the load waits for
		// onViewCreated.
		if (listView != null && (needReload || DonateCache.recentCache == null)) {
			reload(this);
		}
	}

	@Override
	public void release() {
		super.release();
		visible = false;
	}

	@Override
	public void markAllRead() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		// Because optInt defaults to -1, a reply without an error key counts as a failure and
		// nothing is marked.
		ApiClient.getInstance().sendRequest(904, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response.optInt("error", -1) == 0) {
					// Only the notices already loaded are marked; pages fetched later carry their
					// own is_read.
					for (Notice notice : notices) {
						notice.read = 1;
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	private void load(final int start, final boolean replace) {
		// Both flags change before the request, so the footer shows the loading text and load-more
		// clicks are ignored until the reply.
		loading = true;
		loadFailed = false;
		updateFooter();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("start", "" + start);
		params.put("limit", "" + PAGE_SIZE);
		ApiClient.getInstance().sendRequest(901, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Cleared before parsing, so a bad reply ends in the failed state rather than
				// staying stuck in loading.
				loading = false;
				try {
					if (response.getInt("error") == 0) {
						JSONArray list = response.getJSONObject("data").getJSONArray("list");
						List<Notice> page = new ArrayList<Notice>();
						for (int i = 0; i < list.length(); i++) {
							JSONObject item = list.getJSONObject(i);
							Notice notice = new Notice();
							notice.content = item.optString("title");
							// The server sends seconds; 1500000000 becomes 1500000000000 ms, as
							// Date expects.
							notice.time = item.optLong("time") * 1000;
							notice.type = item.optInt("forward_id");
							notice.status = item.optInt("forward_module");
							notice.count = item.optInt("message_id");
							notice.read = item.optInt("is_read");
							page.add(notice);
						}
						// A fresh list is built, so the old list object is left as it was; the
						// cache is then pointed at the new one.
						if (replace) {
							notices = new ArrayList<Notice>();
						}
						notices.addAll(page);
						// A full page of 20 leaves endReached false, so the next tap asks again;
						// if that request returns nothing, the footer shows the end. A page of 7
						// ends the list at once.
						endReached = page.size() < PAGE_SIZE;
						DonateCache.recentCache = notices;
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						updateFooter();
						return;
					}
				} catch (Exception e) {
				}
				// Reached on a non-zero error or on any exception while parsing.
				onLoadFailed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				loading = false;
				onLoadFailed();
			}
		});
	}

	private void onLoadFailed() {
		loadFailed = true;
		updateFooter();
	}

	/** Footer: loading, retry after a failure (reloads from the start), load more, or the end. */
	private void updateFooter() {
		if (footerText == null) {
			return;
		}
		// The order matters: loading wins over a failure, and a failure wins over the end state.
		if (loading) {
			footerText.setText("正在加载...");
		} else if (loadFailed) {
			footerText.setText("加载失败，点击重试");
			// Only the failed state installs the reload listener and returns early; every other
			// state puts the load-more listener back.
			footerView.setOnClickListener(new ReloadClickListener(this));
			return;
		} else if (endReached) {
			// An empty list at the end means the user has no notices at all.
			footerText.setText(notices.isEmpty() ? "暂无项目动态" : "没有更多了");
		} else {
			footerText.setText("点击加载更多");
		}
		footerView.setOnClickListener(new LoadMoreClickListener(this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores the footer row, which comes after the last notice.
		if (position >= notices.size()) {
			return;
		}
		Notice notice = notices.get(position);
		// Marked read locally before any request is sent, so the row turns grey even if the report
		// fails.
		notice.read = 1;
		adapter.notifyDataSetChanged();
		switch (notice.status) {
		// Modules 20 and 21 return early, so request 903 is not sent from here.
		case 20:
		case 21: {
			// The landing screen marks the notice read and opens the project dynamic.
			Intent intent = new Intent(getActivity(), JumpTemporaryPage.class);
			intent.putExtra(JumpTemporaryPage.EXTRA_PROGRAM_DYNAMIC_ID, notice.type);
			intent.putExtra("intent_jump_message_id", notice.count);
			startActivity(intent);
			return;
		}
		case 25: {
			// Module 25 passes the forward id as message_id and then falls through to the 903
			// report below.
			Intent intent = new Intent(getActivity(), RiceKnowActivity.class);
			intent.putExtra("message_id", notice.type);
			intent.putExtra("forward_module", notice.status);
			intent.putExtra("intent_jump_type_key", RiceKnowActivity.JumpType.NOTICE_INVOKE.ordinal());
			startActivity(intent);
			break;
		}
		default:
			break;
		}
		// Every other module only reports the read, using the message id kept in count.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("message_id", "" + notice.count);
		ApiClient.getInstance().sendRequest(903, params, new JsonResponseHandler());
	}

	/** One row per notice: its title, and its date below; read notices in grey. */
	private class NewsAdapter extends ArrayAdapter<Notice> {
		private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

		NewsAdapter() {
			// The ArrayAdapter's own list stays empty; getCount, getItem and getView read notices
			// directly, so after the list is replaced notifyDataSetChanged is enough.
			super(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1);
		}

		@Override
		public int getCount() {
			return notices.size();
		}

		@Override
		public Notice getItem(int position) {
			return notices.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates or reuses a two-line row and fills text1 from getItem's
			// toString(); the next lines overwrite that text.
			View view = super.getView(position, convertView, parent);
			Notice notice = notices.get(position);
			TextView title = (TextView) view.findViewById(android.R.id.text1);
			TextView time = (TextView) view.findViewById(android.R.id.text2);
			title.setText(notice.content);
			// A read value of 0 means unread and shows black; any other value shows grey.
			title.setTextColor(notice.read == 0 ? Color.BLACK : Color.GRAY);
			time.setText(format.format(new Date(notice.time)));
			return view;
		}
	}

	/** Footer click that loads the next page. */
	static class LoadMoreClickListener implements View.OnClickListener {
		private ProjecNewsPage page;

		LoadMoreClickListener(ProjecNewsPage page) {
			this.page = page;
		}

		@Override
		public void onClick(View view) {
			// Does not load more while a load is running or after a failed load.
			if(!this.page.loading && !this.page.loadFailed) {
				ProjecNewsPage.loadMore(this.page);
			}
		}
	}

	/**
	 * Click handler that reloads the project news page from the start.
	 */
	static class ReloadClickListener implements View.OnClickListener {
		private ProjecNewsPage page;

		ReloadClickListener(ProjecNewsPage page) {
			this.page = page;
		}

		@Override
		public void onClick(View view) {
			// Reached only after a failure, so it starts again from offset 0 rather than retrying
			// the failed offset.
			ProjecNewsPage.reload(this.page);
		}
	}
}
