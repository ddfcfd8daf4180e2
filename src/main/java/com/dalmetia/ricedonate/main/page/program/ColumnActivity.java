/*
 * Shows one column of programs: a header with the column's intro and cover image sits above a list
 * of banner items, fetched in pages of 20 by API request 1009 and keyed by the column id and title
 * from the launching intent. The first onResume starts the first load, and scrolling to the bottom
 * while idle calls loadMore for the next page. The network callbacks do not change the list
 * themselves. They post messages to MessageHandler, which appends items, sets listState and calls
 * onLoadComplete to clear the loading flag, redraw the footer and dismiss the dialog. The adapter
 * receives the same handler, which also opens a banner web page on message 18 and the program
 * detail page on message 22.
 */
package com.dalmetia.ricedonate.main.page.program;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.main.adapter.ColumnAdapter;
import com.dalmetia.ricedonate.program.list.ProgramListItem;
import com.dalmetia.ricedonate.program.list.ProgramListItem.BannerData;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.model.StateViewController.State;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ColumnActivity extends MBaseActivity implements OnClickListener {

	private Button btnBack;
	private ListView listView;

	private TextView titleView;
	private TextView summaryView;
	private AsyncImageView coverImage;

	/**
	 * Shared by the network callbacks and the adapter; onDestroy sets it to null, which is why
	 * each send checks it first.
	 */
	private MessageHandler messageHandler;
	/**
	 * Start time of the latest request; each loadPrograms call overwrites it, so an older
	 * request's callback no longer matches its own captured startTime and is dropped.
	 */
	private long requestTime;

	private View headerView;
	/**
	 * Keeps the header from being added more than once; it is added after the first successful
	 * page, so the cover and intro appear only once data has arrived.
	 */
	private boolean headerAdded;
	private ColumnAdapter adapter;
	/**
	 * Accumulates every page received; its size is the offset sent as start for the next request,
	 * e.g. 40 after two full pages.
	 */
	private List<ProgramListItem.BannerData> programs = new ArrayList<ProgramListItem.BannerData>();

	/**
	 * Drives the footer: NORMAL means more pages may exist, FINISH and NODATA stop loadMore, and
	 * ERROR shows a retry state.
	 */
	private State listState = State.NORMAL;

	private View footerView;

	private StateViewController footerHelper;

	/**
	 * True from loadPrograms until onLoadComplete; loadMore refuses to start a second request
	 * while it is set.
	 */
	private boolean loading = false;
	/**
	 * Makes only the first onResume start the initial load; later resumes just refresh the footer
	 * and adapter.
	 */
	private boolean firstLoad = true;

	private int columnId = 0;
	private String columnTitle = "";

	// Init views and listeners.
	private void initViews() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("专题 · " + columnTitle);

		// initialize footer view
		listView = (ListView) findViewById(R.id.lv_list);

		footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
		footerHelper = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error)
				.setOnClickListener(this);
		listView.addFooterView(footerView);

		headerView = getLayoutInflater().inflate(R.layout.column_header, null);
		titleView = (TextView) headerView.findViewById(R.id.tv_column_title);
		titleView.setText("" + columnTitle);
		summaryView = (TextView) headerView.findViewById(R.id.tv_column_summary);
		coverImage = (AsyncImageView) headerView.findViewById(R.id.av_image);

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Fires only when the last adapter position, which includes the footer row, is
					// visible once scrolling stops.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						loadMore();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}

		});

		// init adapter
		adapter = new ColumnAdapter(this);
		// Must run after messageHandler is created in onCreate, otherwise the adapter would hold
		// null.
		adapter.setHandler(messageHandler);
		listView.setAdapter(adapter);
	}

	/**
	 * Maps listState to footer content; FINISH hides the footer and NORMAL shows a spinner.
	 */
	private void updateFooter() {
		if (listState == State.NODATA) {
			footerHelper.showNoDataWithLayout("赶紧去看看新的项目吧", true);
		} else if (listState == State.FINISH) {
			footerHelper.hideFinish();
		} else if (listState == State.NORMAL) {
			footerHelper.showDefaultLoading(activity);
		} else if (listState == State.ERROR) {
			// With nothing loaded the footer shows the retry error; with items already shown the
			// footer is detached and re-attached after 500 ms instead.
			if (programs.size() == 0) {
				footerHelper.showDefaultError();
			} else {
				// update footer view position
				listView.removeFooterView(footerView);

				messageHandler.postDelayed(new Runnable() {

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

	private void loadPrograms() {
		LoadingDialog.showLoading(this);

		loading = true;
		requestTime = System.currentTimeMillis();
		// The captured copy lets each callback compare its own start time with the latest one.
		final long startTime = requestTime;

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", AccountManager.getInstance().getUid());
		// Offset paging: start is the number of items already held, and limit matches the page
		// size of 20 that message 3 uses to detect the last page.
		param.put("start", "" + programs.size());
		param.put("limit", "20");
		param.put("column_id", "" + columnId);

		ApiClient.getInstance().sendRequest(1009,
				param, new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						if (requestTime == 0 || requestTime == startTime) {
							if (messageHandler != null) {
								messageHandler.obtainMessage(4)
										.sendToTarget();
							}
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// ignore responses of outdated requests
						if (requestTime == 0 || requestTime == startTime) {
							try {
								int error = response.getInt("error");
								if (error == 0) {
									JSONObject json = response
											.getJSONObject("data");
									
									// These header fields are set again on every successful page,
									// not only the first.
									summaryView.setText("" + json.getString("intro"));
									coverImage.setImageUrl(json.getString("cover_img"));

									if (messageHandler != null) {
										Message msg = messageHandler
												.obtainMessage(3);
										// The parsed list goes through message 3, so programs is
										// appended only inside the handler.
										msg.obj = BannerData
												.parseList(json
														.getJSONArray("banner_list"));
										msg.sendToTarget();
									}
								} else {
									// A non-zero error code is handled the same way as a network
									// failure.
									if (messageHandler != null) {
										messageHandler.obtainMessage(4)
												.sendToTarget();
									}
								}

							} catch (Exception e) {
								// Any parse problem, such as a missing key, also ends as message
								// 4, so the loading state is cleared.
								DebugLog.logError(e.getMessage());

								if (messageHandler != null) {
									messageHandler.obtainMessage(4)
											.sendToTarget();
								}
							}
						}
					}
				});
	}

	// Update states when loading complete.
	private void onLoadComplete() {
		loading = false;

		updateFooter();
		LoadingDialog.dismissLoading();
	}

	public void loadMore() {
		// Skips when a request is in flight or the list has reached its end; an ERROR state is
		// allowed through, so scrolling to the bottom retries.
		if (!loading && listState != State.NODATA && listState != State.FINISH) {
			listState = State.NORMAL;
			loadPrograms();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:

			finish();
			break;

		case R.id.ll_error:
			// Unlike the footer retry below, this path resets listState to NORMAL and redraws the
			// footer before reloading.
			listState = State.NORMAL;
			updateFooter();
			loadPrograms();
			break;

		case R.id.tv_click_try_again_error:
			// listState keeps its old value until the response arrives and sets it again.
			footerHelper.showDefaultLoading(activity);
			loadPrograms();
			break;

		default:
			break;
		}
	}

	// Activity life cycles.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.column_activity);

		Intent intent = getIntent();
		columnId = intent.getIntExtra("column_id", 0);
		columnTitle = intent.getStringExtra("column_title");

		messageHandler = new MessageHandler(this);
		// Init views.
		initViews();

		// Starts with an empty list so the first request sends start 0.
		programs.clear();
		firstLoad = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pending messages are removed and the field cleared, so late network callbacks find null
		// and post nothing.
		HandlerUtils.removeAllMessages(messageHandler);
		messageHandler = null;

		LoadingDialog.dismissLoading();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (firstLoad) {
			footerHelper.showDefaultLoading(activity);

			firstLoad = false;
			loadPrograms();

		}

		// Reattaches the adapter if the list has none, then redraws the footer and rows to match
		// the current state.
		if (listView.getAdapter() == null) {
			listView.setAdapter(adapter);
		}
		updateFooter();
		adapter.notifyDataSetChanged();
		
		
	}

	// Message handling.
	private class MessageHandler extends Handler {

		private WeakReference<ColumnActivity> activityRef;

		MessageHandler(ColumnActivity activity) {
			activityRef = new WeakReference<ColumnActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the activity be collected; if it is gone, the message is
			// dropped.
			final ColumnActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case 3: { // page of programs loaded
				List<BannerData> list = (List<ProgramListItem.BannerData>) msg.obj;
				
				// Example: a page of 20 keeps NORMAL; a third page of 7 after 40 items sets FINISH
				// with 47 held; an empty first page sets NODATA.
				if (list.size() < 20) {
					if (programs.size() == 0 && list.size() == 0) {
						listState = State.NODATA;
					} else {
						listState = State.FINISH;
					}
				} else {
					listState = State.NORMAL;
				}

				programs.addAll(list);
				// The adapter is given the whole accumulated list, not just the new page.
				adapter.setItems(programs);
				adapter.notifyDataSetChanged();

				if (!headerAdded) {
					listView.addHeaderView(headerView);
					headerAdded = true;
				}

				onLoadComplete();
			}
				break;

			case 4: // loading failed
				// ERROR makes updateFooter show the retry state, and onLoadComplete clears loading
				// so loadMore can try again.
				listState = State.ERROR;
				ToastUtil.showMessage("网络连接失败，请检查网络");

				onLoadComplete();
				break;
			case 18: // banner clicked
				BannerData data = (BannerData) msg.obj;
				// Builds the web view intent from the clicked banner's link, share fields, title
				// and id.
				Intent pintent = new Intent(activity, BannerWebViewActivity.class);
				pintent.putExtra("web_url", data.clickUrl);
				pintent.putExtra("share_title", data.share.title);
				pintent.putExtra("share_summary", data.share.summary);
				pintent.putExtra("share_img_url", data.share.imgUrl);
				pintent.putExtra("share_url", data.share.url);
				pintent.putExtra("jump_back_name", data.title);
				pintent.putExtra("has_comment", true);
				pintent.putExtra("has_close", true);
				pintent.putExtra("banner_id", data.id);

				startActivity(pintent);
				break;
			case 22: // program detail received
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof ProjectDetail) {
					// The detail is stored in the shared ProgramState.currentDetail before
					// ProgramDetailPage starts, and that page gets only the project id through the
					// intent.
					ProgramState.currentDetail = (ProjectDetail) msg.obj;
					Intent detailIntent = new Intent(activity, ProgramDetailPage.class);
					detailIntent.putExtra("projectId", ProgramState.currentDetail.projectId);
					activity.startActivity(detailIntent);
				}
				break;
			case 23: // program detail request failed
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage(R.string.req_detail_err);
				break;
			default:
				break;

			}
		}
	}
}
