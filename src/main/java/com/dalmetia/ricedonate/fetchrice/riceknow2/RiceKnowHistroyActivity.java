/*
 * Shows the user's answer history as a paged list, 20 rows per request, with a pinned bar naming
 * the month and question count of the rows at the top. The request callback in requestHistory
 * posts message 3 with parsed rows, or message 4 on any error, to the handler. The handler appends
 * the rows, sets loadState and refreshes the footer. The scroll listener calls loadMore when the
 * list settles at its end, and on every scroll it finds the date row governing the top row to
 * relabel and push the bar. The loading flag and loadState keep requests from overlapping or
 * continuing past the last page.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.DebugToast;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.share.ShareActivity;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RiceKnowHistroyActivity extends MBaseActivity implements View.OnClickListener {

	/* UI */
	private Button backButton;
	private ListView listView;
	private HistoryAdapter adapter;
	private TextView dateText;
	private TextView totalText;
	private View headBar;
	private View footerView;
	private StateViewController footerLoader;

	/* Data */
	private List<RiceHistoryItem> items = new ArrayList<RiceHistoryItem>();
	/**
	 * Taken from each successful response and sent back with every later page request; it stays 0
	 * until the first reply.
	 */
	private int queryTime = 0;
	private StateViewController.State loadState = StateViewController.State.NORMAL;
	private boolean loading = false;
	private boolean headBarVisible = true;
	private RiceHistoryItem emptyItem = new RiceHistoryItem();
	/**
	 * Replaced in initViews by 36dp converted to pixels.
	 */
	private int headHeight = 100;

	/* Utils */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				LoadingDialog.dismissLoading();
				loading = false;
				List<RiceHistoryItem> it = (List<RiceHistoryItem>) msg.obj;
				// A page shorter than the limit of 20 ends paging: NODATA if nothing has ever
				// arrived, FINISH otherwise. A full page of 20 keeps NORMAL so another page can
				// load.
				if (it.size() < Integer.valueOf("20")) {
					if (items.size() == 0 && it.size() == 0) {
						loadState = StateViewController.State.NODATA;
					} else {
						loadState = StateViewController.State.FINISH;
					}
				} else {
					loadState = StateViewController.State.NORMAL;
				}
				items.addAll(it);
				
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				headBar.setVisibility(View.VISIBLE);
				updateFooter();
				break;
			case 4:
				LoadingDialog.dismissLoading();
				loading = false;
				// With nothing loaded, the footer shows its error state and retry button.
				// Otherwise the footer is detached and added back after 500 ms.
				if (items.size() == 0) {
					footerLoader.showDefaultError();
				} else {
					listView.removeFooterView(footerView);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listView.addFooterView(footerView);
								}
							});
						}
					}, 500);
				}
				break;
			case 152:
				Intent shareIntent = null;
				shareIntent = new Intent(activity, ShareActivity.class);
				int position = msg.arg1;
				// arg1 is used as an index into items, and that row's share info is passed to
				// ShareActivity.
				shareIntent.putExtra("share_bean", items.get(position).share.toShareBean());
				startActivity(shareIntent);
				overridePendingTransition(R.anim.anim_in_bottom, 0);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.riceknow_history_activity);
		initViews();
		// Cancelling the first loading dialog closes the screen.
		LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		requestHistory();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/* 查找 pos 及之前最近的日期项 */
	private RiceHistoryItem findDailyHeader(int pos) {
		// Walks back from pos to the nearest date row; for rows [date, item, item], pos 2 returns
		// row 0, and a pos at or past items.size() returns emptyItem.
		RiceHistoryItem res = emptyItem;
		if (pos < items.size()) {
			for (int i = pos; i >= 0; i--) {
				if (items.get(i).type == RiceHistoryItem.ViewType.TYPE_DATE) {
					res = items.get(i);
					break;
				}
			}
		}
		return res;
	}

	/**
	 * 
	 * @param b 偏移量
	 */
	private void adjustHeadBar(int b) {
		// b is the bottom edge of the top visible child in pixels. While it lies between 2 and
		// headHeight, the top margin becomes b - headHeight + 49dp, so b equal to headHeight
		// leaves the bar at its 49dp resting place and smaller values slide it up.
		if (b <= headHeight && b >= 2) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headBar.getLayoutParams();
			params.topMargin = b - headHeight + DensityUtil.dpToPx(49.0F);
			headBar.setLayoutParams(params);
			headBarVisible = false;
		} 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.tv_click_try_again_error:
			// Retry shows loading in the footer and the dialog, then repeats the same page
			// request.
			footerLoader.showDefaultLoading(this);
			LoadingDialog.showLoading(this);
			requestHistory();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Clearing the handler makes late network callbacks drop their messages, because each
			// checks for null.
			handler = null;
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText("答题历史");
		
		dateText = (TextView) findViewById(R.id.tv_date);
		totalText = (TextView) findViewById(R.id.tv_right);
		headBar = findViewById(R.id.rl_head_bar);
		headHeight = DensityUtil.dpToPx(36.0F);
		
		listView = (ListView) findViewById(R.id.lv_list);
		footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
		footerLoader = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		// Footers are added before setAdapter, which older platform versions require.
		listView.addFooterView(footerView);
		
		View blankView = getLayoutInflater().inflate(R.layout.foot_blank, null);
		listView.addFooterView(blankView);
		
		adapter = new HistoryAdapter(this);
		adapter.setHandler(handler);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Fires whenever the list stops at its last row, including the footers;
					// loadMore skips the request when no further page is due.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						loadMore();
					}
				} 
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Skips footer positions, which have no entry in items.
				if (view != null && items.size() > firstVisibleItem) {
					RiceHistoryItem item = findDailyHeader(firstVisibleItem);
					dateText.setText(item.monthHeader.year + " 年 " + item.monthHeader.month + " 月");
					totalText.setText("共 " + item.monthHeader.count + " 题");
					// When the row below the top one is a date row, the bar is pushed by the top
					// child's bottom edge; otherwise a pushed bar returns to rest.
					if (firstVisibleItem + 1 < items.size()) {
						if (items.get(firstVisibleItem + 1).type == RiceHistoryItem.ViewType.TYPE_DATE) {
							View v = listView.getChildAt(0);
							if (v != null) {
								adjustHeadBar(v.getBottom());
							}
						} else {
							if (!headBarVisible) {
								resetHeadBar();
							}
						}
					} 
				}
			}
		});
	}

	/**
	 * 更新底部状态
	 */
	private void updateFooter() {
		// NORMAL shows a loading footer for the next page. FINISH hides it, NODATA shows an empty
		// message, and ERROR matches message 4.
		if (loadState == StateViewController.State.NODATA) { // no data
			footerLoader.showNoDataWithLayout("还没有历史米知", true);
		} else if (loadState == StateViewController.State.FINISH) { // finish
			footerLoader.hideFinish();
		} else if (loadState == StateViewController.State.NORMAL) { // normal
			footerLoader.showLoadingWithOptions(this, true, DensityUtil.dpToPx(2.0F), DensityUtil.dpToPx(15.0F));
		} else if (loadState == StateViewController.State.ERROR) { // error
			if (items.size() == 0) {
				footerLoader.showDefaultError();
			} else {
				listView.removeFooterView(footerView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listView.addFooterView(footerView);
							}
						});
					}
				}, 500);
			}
		}
	}

	private void resetHeadBar() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headBar.getLayoutParams();
		// The resting position is 49dp from the top, the same offset adjustHeadBar adds.
		params.topMargin = DensityUtil.dpToPx(49.0F);
		headBar.setLayoutParams(params);
		headBarVisible = true;
	}

	private void loadMore() {
		// Stops a second request while one is in flight and any request after the last page.
		if (loading || loadState == StateViewController.State.FINISH
				|| loadState == StateViewController.State.NODATA) {
			return;
		}
		requestHistory();
	}

	/**
	 * Counts only TYPE_ITEM rows, so date rows do not inflate the next start offset; 2 date rows
	 * and 20 items give start 20.
	 */
	private int countAnswered() {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).type == RiceHistoryItem.ViewType.TYPE_ITEM) {
				count++;
			}
		}
		return count;
	}

	private void requestHistory() {
		loading = true;
		HashMap<String, String> map = new HashMap<String, String>();
		// The first page starts at 0 and carries no query_time.
		if (items.size() == 0) {
			map.put("start", "0");
		} else {
			map.put("start", "" + countAnswered());
			map.put("query_time", "" + queryTime);
		}
		map.put("limit", "20");
		map.put("uid", AccountManager.getInstance().getUid());

		ApiClient.getInstance().sendRequest(1613, map, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DebugToast.show("" + response);
				try {
					int err = response.getInt("error");
					if (err == 0) {
						// Stored before dispatch so the next page request sends it.
						queryTime = response.getJSONObject("data").optInt("query_time");
						if (handler != null) {
							Message msg = handler.obtainMessage(3);
							msg.obj = RiceHistoryItem.fromJsonArray(response.getJSONObject("data").getJSONArray("daily_list"));
							msg.sendToTarget();
						}
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(4);
							msg.arg1 = err;
							msg.sendToTarget();
						}
					}
				} catch (Exception e) {
					// Parse errors are reported to the handler the same way as server errors.
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(4));
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(4));
				}
			}
		});
	}
}
