/*
 * Shows the user's rice flow as a paged list under a summary header. requestRiceFlow sends request
 * 207 with an offset counted from the records already held. Its callbacks post message 3 with the
 * parsed page, or message 4 on failure, to the handler. The handler appends the page, refreshes
 * the adapter and sets the footer state. A scroll listener keeps a floating date bar on the
 * monthly entry that governs the top visible row and asks for the next page when the list stops at
 * its last row.
 */
package com.dalmetia.ricedonate.im.info.page;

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
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.other.rank.RankTabActivity;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.model.StateViewController.State;
import com.dalmetia.ricedonate.self.model.RiceRecord;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 米粒流水新版页面
 */
public class RiceFragActivity2 extends MBaseActivity implements View.OnClickListener {
	private ListView listView;
	private Button backButton;
	private TextView dateText;
	private TextView fragRiceText;
	private TextView donateRiceText;

	private View rootView;
	private View headerView;
	private View riceFooterView;
	private View commonFooterView;

	private RiceRecordAdapter adapter;
	private TextView totalText;
	private TextView levelText;
	private TextView monthRankText;
	private TextView monthNumText;
	private long requestTime;
	private View loadMoreFooterView;
	private StateViewController footerHelper;

	/**
	 * Holds monthly summary entries and individual record entries mixed in display order; the
	 * adapter is handed this same list on every page.
	 */
	private List<RiceRecord> riceList = new ArrayList<RiceRecord>();
	private int flowCount = 0;
	private String levelUrl = "";
	/**
	 * Set once, when the first non-empty page arrives; the scroll listener reads it to shift list
	 * positions by one for the header row.
	 */
	private boolean headerAdded = false;
	/**
	 * Page size sent as "limit"; a page shorter than this means the server has nothing more.
	 */
	private final int LIMIT = 20;
	/**
	 * Drives updateFooterState; starts as NORMAL so the first resume shows a loading footer while
	 * the first request runs.
	 */
	private StateViewController.State footerStatus = StateViewController.State.NORMAL;
	private boolean firstResume = true;
	/**
	 * Tracks whether the date bar sits at its resting margin, so onScroll only resets it after
	 * scrollHeadBar has moved it.
	 */
	private boolean headBarAtTop = true;
	/**
	 * Fallback returned by findDateHeaderAt when no monthly entry is found; its fields are
	 * whatever RiceRecord defaults to.
	 */
	private RiceRecord emptyEntry = new RiceRecord();

	/** 日期栏头部 **/
	private View headBar;
	/** 日期栏距离顶部位置 **/
	private int headBarThreshold = 100;
	/** 回调handler **/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 3 carries a parsed page in obj; message 4 signals any failure of the request
			// or of parsing.
			switch (msg.what) {
			case 3:
				LoadingDialog.dismissLoading();
		
				List<RiceRecord> list = (List<RiceRecord>) msg.obj;
				// Records are appended before the checks below, so riceList.size() already
				// includes this page.
				riceList.addAll(list);

				// With LIMIT 20, a page of 20 keeps NORMAL so more can load; a page of 12 gives
				// FINISH; an empty page on an empty list gives NODATA.
				if (list.size() < Integer.valueOf("" + LIMIT)) {
					if (riceList.size() == 0 && list.size() == 0) {
						footerStatus = State.NODATA;
					} else {
						footerStatus = State.FINISH;
					}
				} else {
					footerStatus = StateViewController.State.NORMAL;
				}

				// The summary header is added only once data exists, so an empty result shows just
				// the footer message.
				if (riceList.size() != 0 && !headerAdded) {
					headerAdded = true;
					listView.addHeaderView(headerView);
				}

				adapter.setRecords(riceList);
				adapter.notifyDataSetChanged();

				headBar.setVisibility(View.VISIBLE);
				updateFooterState();
				break;
			case 4:
				LoadingDialog.dismissLoading();
				
				// With nothing loaded the footer shows the error view with its retry button;
				// otherwise the footer is taken off and put back after 500 ms.
				if (riceList.size() == 0) {
					footerHelper.showDefaultError();
					
				} else {
					// 列表已有数据时，移除底部视图并延时重新添加
					listView.removeFooterView(loadMoreFooterView);
					handler.postDelayed(new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									listView.addFooterView(loadMoreFooterView);
								}
							});
						}
					}, 500);
				}
				
				break;
			default:
				break;
			}
		}

	};
	
	/***
	 * 控制日期栏滚动
	 */
	private void scrollHeadBar (int offset) {
		// Offset is the bottom of the first visible child, in pixels. Between 2 and the threshold
		// the bar is pushed up by (threshold - offset) from its resting 49dp margin; at offset
		// equal to the threshold it sits exactly at rest.
		if (offset <= headBarThreshold && offset >= 2) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headBar.getLayoutParams();
			params.topMargin = (offset - headBarThreshold) + DensityUtil.dpToPx(49);
			headBar.setLayoutParams(params);
			headBarAtTop = false;
		}
	}
	
	/***
	 * 找到匹配的日期栏
	 */
	private RiceRecord findDateHeaderAt (int startPos) {
		// Walks backward from startPos to the nearest TYPE_MONTHLY entry, the month whose totals
		// the date bar should show. A negative startPos or one past the end returns emptyEntry.
		RiceRecord result = emptyEntry;
		if (startPos < riceList.size()) {
			for (int pos = startPos; pos >= 0; pos--) {
				if (riceList.get(pos).type == RiceRecord.TYPE_MONTHLY) {
					return riceList.get(pos);
				}
			}
		}
		return result;
	}

	/***
	 * 初始化UI
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText("米粒流水");
		dateText = (TextView) findViewById(R.id.tv_date);
		fragRiceText = (TextView) findViewById(R.id.tv_frag_rice);
		donateRiceText = (TextView) findViewById(R.id.tv_donate_rice);
		headBar = findViewById(R.id.rl_head_bar);
		// Replaces the field's initial value with 36dp converted to pixels, the distance over
		// which the bar is pushed away.
		headBarThreshold = DensityUtil.dpToPx(36);
		rootView = findViewById(R.id.root);
		listView = (ListView) findViewById(R.id.lv_list);

		headerView = getLayoutInflater().inflate(R.layout.rice_frag_header, null);
		totalText = (TextView) headerView.findViewById(R.id.tv_total);
		levelText = (TextView) headerView.findViewById(R.id.tv_level);
		monthNumText = (TextView) headerView.findViewById(R.id.tv_month_num);
		monthRankText = (TextView) headerView.findViewById(R.id.tv_month_rank);
		riceFooterView = getLayoutInflater().inflate(R.layout.rice_frag_footer, null);

		commonFooterView = getLayoutInflater().inflate(R.layout.common_footer, null);
		// Both fields refer to the same inflated footer view.
		loadMoreFooterView = commonFooterView;
		footerHelper = new StateViewController(commonFooterView);
		
		commonFooterView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(
				this);

		
		
		// "上拉显示更多"
		listView.addFooterView(commonFooterView); 
		
		// Both header sections route to onClick: ranking and level explanation.
		headerView.findViewById(R.id.ll_rank).setOnClickListener(this);
		headerView.findViewById(R.id.ll_level).setOnClickListener(this);

		adapter = new RiceRecordAdapter(this);
		// The adapter receives the same handler that handles page results.
		adapter.setUpdateHandler(handler);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				int headViewCount = 0;
				if (headerAdded) { // 包含头部View
					headViewCount = 1;
				}
				
				// Converts the list view position into a riceList index. Example: with the header
				// added, firstVisibleItem 3 gives index 2; firstVisibleItem 0 gives -1, which
				// hides the bar.
				int newPos = firstVisibleItem - headViewCount;

				if (newPos < 0) { // 在headerView上，隐藏日期栏
					headBar.setVisibility(View.INVISIBLE);
				} else { // 显示日期栏
					headBar.setVisibility(View.VISIBLE);
				}

				if (view != null && riceList.size() > newPos) {
					RiceRecord header = findDateHeaderAt(newPos);
					// Record times are in seconds, so they are multiplied by 1000 for millisecond
					// date handling.
					if (AppUtils.isToday(header.time * 1000L)) {
						dateText.setText("今天");
					} else {
						SimpleDateFormat sf = new SimpleDateFormat("M 月 d 日", Locale.getDefault());
						dateText.setText(sf.format(new Date(header.time * 1000L)));
					}
				
					fragRiceText.setText("赚米 " + header.inc);
					donateRiceText.setText("捐米 " + header.dec);

					// When the row after the top one starts a new month, the bar is moved up by
					// the top child's remaining height so the next month appears to push it off.
					if (newPos+1 < riceList.size()) {
						if (riceList.get(newPos+1).type == RiceRecord.TYPE_MONTHLY) {
					
							View header1 = listView.getChildAt(0);
							if (header1 != null) {
								int offset = header1.getBottom();
					
								scrollHeadBar(offset);
							}
						} else if (!headBarAtTop){
							// reset
							resetHeadBar();
						}
					}
				}
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断是否滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// Fires when the last adapter position, normally the footer, is visible
						// and scrolling has stopped, which requests the next page.
						loadMore(); // 加载更多功能的代码

					}
				}
			}

		});
	}

	/***
	 * 更新列表脚部
	 */
	private void updateFooterState() {
	
		// Maps footerStatus onto the footer view: empty message, hidden footer, loading indicator,
		// or error handling like message 4.
		if (footerStatus == State.NODATA) {
			footerHelper.showNoDataWithLayout("还没有米粒流水", true);
		} else if (footerStatus == State.FINISH) {
			footerHelper.hideFinish();
		} else if (footerStatus == State.NORMAL) {
			footerHelper.showLoadingWithOptions(this, true, DensityUtil.dpToPx(2), DensityUtil.dpToPx(15));
			
		} else if (footerStatus == State.ERROR) {
			if (riceList.size() == 0) {
				footerHelper.showDefaultError();
			} else {
				listView.removeFooterView(loadMoreFooterView);
				handler.postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								listView.addFooterView(loadMoreFooterView);
							}
						});
					}
				}, 500);
			}
		}
	}

	/**
	 * 重置日期头部栏位置
	 */
	private void resetHeadBar () {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headBar.getLayoutParams();
		params.topMargin = DensityUtil.dpToPx(49);
		headBar.setLayoutParams(params);
		headBarAtTop = true;
	}

	/**
	 * 开始加载更多
	 */
	private void loadMore() {
		requestRiceFlow();
	}

	/***
	 * 计算米粒记录个数
	 */
	private int countRiceEntries () {
		// Counts only TYPE_RECORD entries, so monthly entries do not shift the paging offset.
		// Example: 3 monthly entries plus 20 records give start 20.
		int count = 0;
		for (int i = 0; i < riceList.size(); i++) {
			if (riceList.get(i).type == RiceRecord.TYPE_RECORD) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * 加载米粒记录
	 */
	private void requestRiceFlow() {
		// Each call stamps requestTime; its callbacks compare it with the captured requestStart,
		// so only the latest request's response reaches the handler.
		requestTime = System.currentTimeMillis();
		final long requestStart = requestTime;
		HashMap<String, String> body = new HashMap<String, String>();
		body.put("uid", AccountManager.getInstance().getUid());
		// Paging offset taken from the records held now, so a page is requested from where the
		// list ends.
		body.put("start", countRiceEntries() + "");
		body.put("limit", String.valueOf(LIMIT));
		body.put("proto_ver", "2");
		
		ApiClient.getInstance().sendRequest(207, body,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// 只处理最近一次请求的结果
						if (requestTime == 0 || requestTime == requestStart) {
							// 普通请求结果
							if (handler != null) {
								handler.obtainMessage(4).sendToTarget();
							}
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if (requestTime == 0 || requestTime == requestStart) {
							try {
								int error = response.getInt("error");
								if (error == 0) {
									JSONObject data = response.getJSONObject("data");
									// Summary header values are filled only on the first page,
									// while the list is still empty.
									if (riceList.size() == 0) {
										int totalVal = data.optInt("rice_donate");
										int miRank = data.optInt("rank");
										int monthDonate = data.optInt("month_donate");
										int level = data.optInt("level");
										
										// Totals above one million are shown in thousands, e.g.
										// 2500000 becomes "2500K"; 1000000 itself is shown in
										// full.
										if (totalVal > 1000000) {
											totalText.setText(totalVal/1000 + "K");
										} else {
											totalText.setText(totalVal+"");
										}

										levelText.setText("等级 " + level);
										monthNumText.setText("" + monthDonate);
										monthRankText.setText("好友中排名第 " + miRank);
					
									}
									
									// getJSONArray throws if "rice_flow" is missing; the catch
									// below turns that into message 4.
									JSONArray array = data.getJSONArray("rice_flow");
									// 普通请求结果
									if (handler != null) {
										Message m = handler.obtainMessage(3);
										m.obj = RiceRecord.parseList(array);
										m.sendToTarget();
									}
								} else {
									// 普通请求结果
									if (handler != null) {
										handler.obtainMessage(4).sendToTarget();
									}
								}
							} catch (Exception ex) {
								DebugLog.logError(ex.getMessage());
								// 普通请求结果
								if (handler != null) {
									handler.obtainMessage(4).sendToTarget();
								}

							}
						}
					}

				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.tv_click_try_again_error:
			// The retry button shows loading in the footer and requests the same offset again.
			footerHelper.showDefaultLoading(activity);
			requestRiceFlow();
			break;

		case R.id.ll_error:
			// Resets the footer to loading before requesting again.
			footerStatus = State.NORMAL;
			updateFooterState();
			requestRiceFlow();
			break;

		case R.id.ll_rank:
			// Users for whom isSpecialUser is true are sent to registration instead of the ranking
			// screen.
			if (AccountManager.getInstance().isSpecialUser()) {
				Intent intent = new Intent(this, RegisterActivity.class);
				startActivity(intent);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} else {
				Intent intent = new Intent(this, RankTabActivity.class);
				intent.putExtra("uid", AccountManager.getInstance().getUid());
				startActivity(intent);
			}
			break;

		case R.id.ll_level:
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			// Without a level URL from the launching intent, the web page is given the key name
			// "level_explain_url" instead of an address.
			if (levelUrl == null || levelUrl.equals("")) {
				intent.putExtra("url_name", "level_explain_url");
			} else {
				intent.putExtra("web_url", levelUrl);
			}

			startActivity(intent);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rice_frag_activity2);
		
		// May be null when the caller passes no extra; the level click handles both null and
		// empty.
		levelUrl = getIntent().getStringExtra("level_url");

		initViews();

		// Starts the offset at zero so the first request also fills the summary header.
		riceList.clear();
		requestRiceFlow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Callbacks check handler for null, so after this no results are posted to it.
		if (handler != null) {
			handler = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The footer state is applied only on the first resume, showing the loading footer while
		// the request from onCreate is pending.
		if (firstResume) {
			firstResume = false;
			updateFooterState();
		}
	};

}
