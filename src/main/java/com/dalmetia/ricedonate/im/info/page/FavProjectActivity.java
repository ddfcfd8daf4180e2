/*
 * Shows a user's favourited projects, or with project_status 3 their executing donated projects,
 * as a list loaded 20 items per request. requestProjects asks the server for the next page,
 * starting at the number of items already held, and posts the parsed page or a failure to the
 * handler. The handler appends the page, picks the next loadState and refreshes the header count
 * and the footer. Scrolling to the end calls loadMore, which refuses to request while a load is
 * running or after the last page. Adapter taps reach the same handler to open a project's detail
 * page.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.model.StateViewController.State;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;
import com.dalmetia.ricedonate.self.adapter.OngoingProgramAdapter;
import com.dalmetia.ricedonate.self.model.ProjectItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.dalmetia.ricedonate.program.model.StateViewController.State.ERROR;
import static com.dalmetia.ricedonate.program.model.StateViewController.State.FINISH;
import static com.dalmetia.ricedonate.program.model.StateViewController.State.NODATA;
import static com.dalmetia.ricedonate.program.model.StateViewController.State.NORMAL;

public class FavProjectActivity extends MBaseActivity implements View.OnClickListener {

	/**
	 * The activity itself, set in onCreate; the handler uses it to open detail pages.
	 */
	private Context context;
	private ListView listView;
	private OngoingProgramAdapter projectAdapter;
	private View footerView;
	private View headerView;
	private TextView countView;
	private StateViewController footerHelper;
	private Button backButton;
	private String userId;
	/**
	 * Start time of the newest request; responses carrying an older stamp are ignored, so only the
	 * latest request can change the list.
	 */
	private long requestTime;

	private List<ProjectItem> projects = new ArrayList<ProjectItem>();

	/**
	 * NORMAL means more pages may follow, FINISH means the last page arrived, NODATA means the
	 * current user has nothing at all, and ERROR means the last request failed; updateFooter draws
	 * each one differently.
	 */
	private State loadState = NORMAL;
	/**
	 * True while a request is outstanding; loadMore checks it so scrolling cannot start a second
	 * request.
	 */
	private boolean loading = false;
	/**
	 * Set in onCreate and cleared on the first onResume, so only the first resume starts the
	 * initial request.
	 */
	private boolean needsLoad = true;

	/**
	 * Taken from the intent's count extra and never updated from responses, so the title and
	 * header show the caller's number.
	 */
	private int totalCount = 0;

	/**
	 * 3 switches the request to API code 304 with the executing filter and changes the title
	 * wording; any other value uses the favourites request.
	 */
	private int projectStatus = 0;

	/**
	 * Runs on the thread that created the activity, so network callbacks reach the views only
	 * through the messages posted here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 3: // page of projects loaded
					List<ProjectItem> rs = (List) msg.obj;

					// A short page ends paging. For example, 7 items after 40 held gives FINISH;
					// 20 items gives NORMAL so scrolling asks again. NODATA needs an empty first
					// page and the current account's own list; another user's empty list becomes
					// FINISH and the footer is hidden.
					if (rs.size() < 20) {
						if (projects.size() == 0 && rs.size() == 0 && userId.equals(AccountManager.getInstance().getUid())) {
							loadState = NODATA;
						}
						else {
							loadState = FINISH;
						}
					}
					else {
						loadState = NORMAL;
					}
					// Pages are appended, which keeps projects.size() equal to the next request's
					// start offset.
					projects.addAll(rs);
					projectAdapter.setItems(projects);
					projectAdapter.notifyDataSetChanged();

					// Own lists and other users' lists get different count wording.
					if (userId.equals(AccountManager.getInstance().getUid())) {
						setCountText("你已收藏 ", totalCount + "", " 个项目");
					}
					else {
						setCountText("已收藏 ", totalCount + "", " 个项目");
					}
					onLoadFinished();
					break;
				case 4: // request failed
					loadState = ERROR;
					ToastUtil.showMessage("网络连接失败，请检查网络");
					onLoadFinished();
					break;
				// The adapter puts the project id in arg2; 0 means no id, and nothing opens.
				case 18: // open a project
					int programId = msg.arg2;
					if (programId != 0)
						ProgramDetailLoader.getInstance().openDetail(context, programId);

					break;
				// Stores the loaded detail in ProgramState before starting the detail page, which
				// the page can read along with the projectId extra.
				case 22: // project detail loaded
					LoadingDialog.dismissLoading();
					if (msg.obj != null && msg.obj instanceof ProjectDetail) {
						ProgramState.currentDetail = (ProjectDetail) msg.obj;
						Intent intent = new Intent(context, ProgramDetailPage.class);
						intent.putExtra("projectId", ProgramState.currentDetail.projectId);
						context.startActivity(intent);
					}
					break;
				case 23: // project detail failed
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage(R.string.req_detail_err);

					break;
				default:
					break;
			}
		};
	};

	/**
	 * Builds the header text with before and end at half size and the number at normal size. For
	 * example, before of 5 characters, number "12" and end of 4 characters give start 5, end1 7
	 * and end2 11. That shrinks the ranges [0,5) and [7,11) and leaves the digits full size.
	 */
	private void setCountText(String before, String number, String end)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(before);

		int start = builder.length();

		builder.append(number);

		int end1 = builder.length();

		builder.append(end);

		int end2 = builder.length();

		builder.setSpan(new RelativeSizeSpan(0.5f), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new RelativeSizeSpan(0.5f), end1, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		countView.setText(builder);
	}

	private void initViews() {

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		TextView titleView = (TextView)findViewById(R.id.title);

		// Uses totalCount, so onCreate must read the count extra before calling initViews.
		if (projectStatus == 3) {
			titleView.setText(totalCount + " 个已捐项目正在执行");
		}
		else {
			titleView.setText(totalCount + " 个收藏项目");
		}

		listView = (ListView) findViewById(R.id.lv_list);

		// The footer shows loading, no-data or error states through footerHelper. Its retry text
		// is wired to onClick.
		footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
		footerHelper = new StateViewController(footerView);

		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);

		listView.addFooterView(footerView);

		headerView = getLayoutInflater().inflate(R.layout.fav_project_activity_list_head, null);
		listView.addHeaderView(headerView);

		countView = (TextView) headerView.findViewById(R.id.tv_count);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// getCount includes the header and footer views, so this is true when the
					// footer row is on screen.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						loadMore();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		projectAdapter = new OngoingProgramAdapter(context);
		// Gives the adapter the handler so item taps come back as message 18.
		projectAdapter.setHandler(handler);
	}

	private void updateFooter() {
		if (loadState == NODATA) {
			footerHelper.showNoDataWithLayout("赶紧去看看新的项目吧", true);
		}
		else if (loadState == FINISH) {
			footerHelper.hideFinish();
		}
		else if (loadState == NORMAL) {
			footerHelper.showDefaultLoading(this.activity);
		}
		else if (loadState == State.ERROR) {
			// With an empty list the footer shows the error view. Otherwise the footer is removed
			// and added back 500 ms later.
			if (projects.size() == 0) {
				footerHelper.showDefaultError();
			}
			else {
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

	/**
	 * Sets loading and a fresh requestTime before sending, so any older request still in flight is
	 * ignored when it answers.
	 */
	private void requestProjects() {
		loading = true;

		requestTime = System.currentTimeMillis();
		final long requestStamp = requestTime;

		// favourites list by default, executing projects for status 3
		int apiCode = 208;
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("uid", userId);
		// The offset is the number of items already held, and the limit of 20 matches the page
		// size tested in the handler.
		args.put("start", String.valueOf(projects.size()));
		args.put("limit", String.valueOf(20));
		if (projectStatus == 3) {
			args.put("project_status", "executing");
			apiCode = 304;
		}
		ApiClient.getInstance().sendRequest(apiCode, args, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A callback proceeds only if no newer request has replaced requestTime since this
				// one started.
				if (requestTime == 0 || requestTime == requestStamp) {
					if (handler != null) {
						handler.obtainMessage(4).sendToTarget();
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (requestTime == 0 || requestTime == requestStamp) {
					try {
						// A nonzero error field, a missing data object or any parse exception all
						// post message 4, as a network failure does.
						if (response.getInt("error") == 0) {
							JSONObject o = response.getJSONObject("data");
							if (o != null) {
								JSONArray array = o.getJSONArray("rs");
								if (handler != null) {
									Message m = handler.obtainMessage(3);
									m.obj = ProjectItem.parseList(array);
									m.sendToTarget();
								}
							}
							else {
								if (handler != null)
									handler.obtainMessage(4).sendToTarget();
							}
						}
						else {
							if (handler != null)
								handler.obtainMessage(4).sendToTarget();
						}
					}
					catch (Exception e) {
						DebugLog.logError(e.getMessage());
						if (handler != null)
							handler.obtainMessage(4).sendToTarget();
					}
				}
			}
		});
	}

	private void onLoadFinished() {
		loading = false;
		this.updateFooter();
	}

	/**
	 * Called when scrolling stops at the end. It does nothing after the last page, when there is
	 * no data, or while a request is running.
	 */
	public void loadMore() {
		if (loadState == NODATA || loadState == FINISH) {
			return;
		}
		if (loading)
			return;
		this.loadState = NORMAL;
		requestProjects();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			// Retries from the error footer without checking loading, so it can send a request
			// even while one is outstanding.
			case R.id.tv_click_try_again_error:
				footerHelper.showDefaultLoading(this.activity);
				requestProjects();
				break;
			// Resets the state to NORMAL so the footer shows loading before the request goes out.
			case R.id.ll_error:
				loadState = NORMAL;
				updateFooter();
				requestProjects();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.selfpage);
		projectStatus = this.getIntent().getIntExtra("project_status", 0);
		Intent intent2 = this.getIntent();
		totalCount = intent2.getIntExtra("count", 0);
		// Without a uid extra the list belongs to the signed-in account, which also makes the
		// own-list wording and NODATA possible.
		if (intent2.hasExtra("uid")) {
			userId = intent2.getStringExtra("uid");
		}
		else {
			userId = AccountManager.getInstance().getUid();
		}
		initViews();
		projects.clear();
		needsLoad = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the handler is nulled, callbacks that arrive late find it null and post nothing.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		LoadingDialog.dismissLoading();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume rewrites the count, sets the adapter again and redraws the footer, but only
		// the first resume sends a request.
		if (needsLoad) {
			updateFooter();
			needsLoad = false;
			requestProjects();
		}
		if (userId.equals(AccountManager.getInstance().getUid())) {
			setCountText("你已收藏 ", totalCount + "", " 个项目");
		}
		else {
			setCountText("已收藏 ", totalCount + "", " 个项目");
		}
		listView.setAdapter(projectAdapter);
		updateFooter();
		projectAdapter.notifyDataSetChanged();
	}
}
