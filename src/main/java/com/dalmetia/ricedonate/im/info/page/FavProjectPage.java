/*
 * Fragment that lists a user's donated projects, ongoing when projectStatus is 0 and ended
 * otherwise, 20 per request from API code 304. The host sets the status and uid before the
 * fragment loads. The first request starts once the view exists and refresh has marked the
 * fragment visible, whichever of the two happens last. Each reply is checked against the newest
 * request stamp and handed to the handler. The handler appends the page, sets loadState, rewrites
 * the header count from the server's total and redraws the footer. Scrolling to the end requests
 * the next page, and adapter taps open project details through the same handler.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.app.MBaseFragment;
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

public class FavProjectPage extends MBaseFragment implements View.OnClickListener {

	private Context context;
	private ListView listView;
	private OngoingProgramAdapter projectAdapter;
	private View footerView;
	private View headerView;
	private TextView countView;
	private StateViewController footerHelper;
	private String userId;
	/**
	 * Stamp of the newest request; a reply is handled only while this still equals the stamp it
	 * was sent with.
	 */
	private long requestTime;

	private List<ProjectItem> projects = new ArrayList<ProjectItem>();

	/**
	 * NORMAL means more pages may follow, FINISH that a short page arrived, NODATA that the list
	 * is empty, and ERROR that the last request failed.
	 */
	private State loadState = NORMAL;
	private boolean loading = false;
	/**
	 * Lets only one of refresh and onViewCreated send the first request.
	 */
	private boolean needsLoad = true;

	/**
	 * Replaced by the data.count field of each successful reply, defaulting to 0 when that field
	 * is absent.
	 */
	private int totalCount = 0;

	/**
	 * Set by refresh; onViewCreated checks it so a fragment made visible before its view existed
	 * still loads.
	 */
	private boolean isVisibleToUser = false;
	private View rootView;
	private boolean viewCreated = false;

	/**
	 * 0 selects the ongoing filter and ongoing wording. Any other value, including the default -1,
	 * selects donated and ended wording.
	 */
	private int projectStatus = -1;
	private boolean hideStatusFilter = false;
	/**
	 * Controls whether the adapter shows progress and which no-data title appears.
	 */
	private boolean isSelf = true;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 3: // page of projects loaded
					List<ProjectItem> rs = (List) msg.obj;

					// Fewer than 20 items ends paging. An empty first page gives NODATA for any
					// user; a short page after earlier ones gives FINISH.
					if (rs.size() < 20) {
						if (projects.size() == 0 && rs.size() == 0) {
							loadState = NODATA;
						}
						else {
							loadState = FINISH;
						}
					}
					else {
						loadState = NORMAL;
					}
					// Appending keeps projects.size() equal to the next request's start offset.
					projects.addAll(rs);
					projectAdapter.setItems(projects);
					projectAdapter.notifyDataSetChanged();

					if (projectStatus == 0) {
						setCountText("捐赠的 ", totalCount + "", " 个项目还在进行");
					}
					else {
						setCountText("捐赠的 ", totalCount + "", " 个项目已结束");
					}
					onLoadFinished();
					break;
				// Unlike the activity, a failure shows no toast; the footer alone reports it.
				case 4: // request failed
					loadState = ERROR;
					onLoadFinished();
					break;
				case 18: // open a project
					// The adapter puts the project id in arg2; 0 opens nothing.
					int programId = msg.arg2;
					if (programId != 0)
						ProgramDetailLoader.getInstance().openDetail(context, programId);

					break;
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
	 * Shrinks the text before and after the number to half size and leaves the number full size.
	 * For example, a 4-character before and "3" give start 4 and end1 5, and the second span runs
	 * from 5 to the end.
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

		listView = (ListView)rootView.findViewById(R.id.lv_list);

		footerView = getActivity().getLayoutInflater().inflate(R.layout.common_footer, null);
		footerHelper = new StateViewController(footerView);

		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);

		listView.addFooterView(footerView);

		headerView = getActivity().getLayoutInflater().inflate(R.layout.fav_project_activity_list_head, null);
		listView.addHeaderView(headerView);

		countView = (TextView) headerView.findViewById(R.id.tv_count);

		// This listener has no loading or FINISH check, so every idle stop at the end sends a
		// request.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Each time the list stops with the last row visible, loadNextPage sends the next
					// page request.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						loadNextPage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		projectAdapter = new OngoingProgramAdapter(getActivity());
		projectAdapter.setHandler(handler);
		// Own lists show progress in the adapter and other users' lists do not.
		if (isSelf) {
			projectAdapter.setShowProgress(true);
		}
		else {
			projectAdapter.setShowProgress(false);
		}

		// The adapter is attached here, once per created view, not on every resume.
		listView.setAdapter(projectAdapter);
	}

	private void updateFooter() {
		if (loadState == NODATA) {
			// The no-data footer depends on status: ongoing lists get a layout, and other lists
			// get a title that also depends on isSelf.
			if (projectStatus == 0) {
				footerHelper.showNoDataWithLayout("赶紧去公益项目页看看吧", true);
			}
			else {
				if (isSelf) {
					footerHelper.showNoDataWithTitle("你还没有完成项目呢，加油！");
				}
				else {
					footerHelper.showNoDataWithTitle("Ta 什么也没捐");
				}
			}
		}
		else if (loadState == FINISH) {
			footerHelper.hideFinish();
		}
		else if (loadState == NORMAL) {
			footerHelper.showDefaultLoading(this.getActivity());
		}
		else if (loadState == State.ERROR) {
			if (projects.size() == 0) {
				footerHelper.showDefaultError();
			}
			else {
				listView.removeFooterView(footerView);
				// The delayed runnable checks getActivity because the fragment may have been
				// detached during the 500 ms.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (getActivity() == null)
							return;
						getActivity().runOnUiThread(new Runnable() {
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

	private void requestProjects() {
		loading = true;

		requestTime = System.currentTimeMillis();
		final long requestStamp = requestTime;

		HashMap<String, String> args = new HashMap<String, String>();
		args.put("uid", userId);
		args.put("start", String.valueOf(projects.size()));
		args.put("limit", String.valueOf(20));
		// While hideStatusFilter is false, the status filter is added; otherwise the request
		// carries no status.
		if (!hideStatusFilter) {
			if (projectStatus == 0) {
				args.put("project_status", "ongoing");
			}
			else {
				args.put("project_status", "donated");
			}
		}

		ApiClient.getInstance().sendRequest(304, args, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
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
						// A nonzero error field, a missing data object or a parse exception all
						// post message 4.
						if (response.getInt("error") == 0) {
							JSONObject o = response.getJSONObject("data");
							if (o != null) {
								JSONArray array = o.getJSONArray("rs");
								// totalCount is written on the network callback before message 3
								// is posted, so the handler reads the new total when it formats
								// the header.
								totalCount = o.optInt("count", 0);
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

	@Override
	public void refresh() {
		super.refresh();
		isVisibleToUser = true;
		if (needsLoad && viewCreated) {
			footerHelper.showDefaultLoading(this.getActivity());
			needsLoad = false;
			requestProjects();
		}
		else if (viewCreated) {
		}
	}

	/**
	 * Must be called before the first request, since it picks the filter, the wording and the
	 * no-data footer.
	 */
	public void setProjectStatus(int projectStatus) {
		this.projectStatus = projectStatus;
	}

	public void setUid(String uid) {
		userId = uid;
	}

	/**
	 * Sends a request every time with no guard; earlier requests still in flight are discarded by
	 * the requestTime stamp.
	 */
	public void loadNextPage() {
		requestProjects();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Retries from the error footer, showing loading first.
			case R.id.tv_click_try_again_error:
				footerHelper.showDefaultLoading(this.getActivity());
				requestProjects();
				break;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fav_project_page, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The views must exist before any request, because replies redraw the footer and header
		// made here.
		initViews();
		projectAdapter.setHandler(handler);
		if (isVisibleToUser && needsLoad) {
			needsLoad = false;
			requestProjects();
		}
		// context is set after a possible first request. The handler uses it only when a project
		// is opened, so a fast reply does not touch it.
		context = this.getActivity();
		viewCreated = true;
	}
}
