/*
 * Fragment page listing a user's projects, fetched 20 at a time with API request 304 and shown
 * through OngoingProgramAdapter under two header views. onViewCreated builds the list and starts
 * the first request. requestProjects sends the current list length as the offset, and its callback
 * posts message 3 with a parsed page or message 4 on any failure to the fragment's handler. The
 * handler appends the page, picks the footer state from the page size, and updateFooter redraws
 * the footer; scrolling onto the footer while it shows NORMAL asks for the next page. Setters such
 * as setUid, setTabType, setShowTime and setAdapterMode must be called before onViewCreated, since
 * the first request and initViews read them there.
 */
package com.dalmetia.ricedonate.im.mainpage.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.im.mainpage.ScrollListener;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.model.StateViewController;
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

/**
 * 用户主页的项目列表页，分页加载用户的项目
 */
public class FavProjectUserMainPage extends MBaseFragment implements View.OnClickListener {
	private ListView listView;
	private View footerView;
	private StateViewController loadMoreFooter;
	private View childrenHead;
	private View favHead;
	private TextView countView;

	private ScrollListener scrollController;
	private String uid;
	private OngoingProgramAdapter favAdapter;
	private Context context;

	private List<ProjectItem> projects = new ArrayList<ProjectItem>();
	/**
	 * The state chosen from the last result; the scroll listener checks loadMoreFooter's own state
	 * instead.
	 */
	private StateViewController.State state = StateViewController.State.NORMAL;

	private boolean loading = false;
	private boolean firstLoad = true;
	private boolean pageVisible = false;
	/**
	 * Becomes true once onViewCreated has built the views; release checks it before touching the
	 * list.
	 */
	private boolean resumed = false;

	private int tabType = -1;
	private boolean showAll = false;
	private boolean showTime = true;
	private int adapterMode = 0;
	private boolean showRiceGroupHead = false;

	private int headerOffset = 0;
	private int emptyHeight = 0;
	private View rootView;
	/**
	 * Marks the newest request. A callback whose captured start time differs is ignored, so a slow
	 * older response cannot append its page as well.
	 */
	private long requestTime = 0;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 3: {
				@SuppressWarnings("unchecked")
				List<ProjectItem> favs = (List<ProjectItem>) msg.obj;
				// A page smaller than 20 means there is no more to load: an empty first page gives
				// NODATA, anything else gives FINISH. A full page keeps NORMAL, so 20 items then 7
				// items gives NORMAL and then FINISH.
				if (favs.size() < 20) {
					if (projects.size() == 0 && favs.size() == 0) {
						state = StateViewController.State.NODATA;
					} else {
						state = StateViewController.State.FINISH;
					}
				} else {
					state = StateViewController.State.NORMAL;
				}
				// The count header is set only from the first page, while projects is still empty;
				// arg1 carries the server's "count" field.
				if (projects.size() == 0) {
					countView.setText("已捐 " + msg.arg1 + " 个项目");
				}

				projects.addAll(favs);
				favAdapter.setItems(projects);
				favAdapter.notifyDataSetChanged();

				finishLoading();
				break;
			}
			case 4:
				state = StateViewController.State.ERROR;
				finishLoading();
				break;
			// arg2 carries the project id; 0 is ignored.
			case 18: // open detail
			{
				int pid = msg.arg2;
				if (pid != 0) {
					ProgramDetailLoader.getInstance().openDetail(context, pid);
				}
				break;
			}
			case 22: // details loaded
			{
				LoadingDialog.dismissLoading();

				// Only a ProjectDetail payload opens the page; it is stored in
				// ProgramState.currentDetail before ProgramDetailPage starts.
				if (msg.obj != null && msg.obj instanceof ProjectDetail) {
					ProgramState.currentDetail = (ProjectDetail) msg.obj;
					Intent intent = new Intent(context, ProgramDetailPage.class);
					intent.putExtra("projectId", ProgramState.currentDetail.projectId);
					context.startActivity(intent);
				}
				break;
			}
			case 23: // details loaded failed
			{
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage(R.string.req_detail_err);
				break;
			}
			}
		};
	};
	
	private void initViews() {
		listView = (ListView) rootView.findViewById(R.id.lv_list);

		// footer
		footerView = getActivity().getLayoutInflater().inflate(R.layout.common_footer, null);
		loadMoreFooter = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		listView.addFooterView(footerView);

		childrenHead = getActivity().getLayoutInflater().inflate(R.layout.user_main_children_head, null);
		listView.addHeaderView(childrenHead);

		favHead = getActivity().getLayoutInflater().inflate(R.layout.user_main_fav_head, null);
		countView = (TextView) favHead.findViewById(R.id.tv_count);
		listView.addHeaderView(favHead);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs on scroll state changes. When the last row, which is the footer, is visible
				// and the footer shows NORMAL, the list is pinned to the bottom and the next page
				// is requested.
				if (view.getLastVisiblePosition() == view.getCount() - 1 && loadMoreFooter.getState() == StateViewController.State.NORMAL) {
					listView.setSelection(view.getCount() - 1);
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Reports scrolling to scrollController, which onMessageReceived must set first.
				// Row 0 reports its exact pixel offset, rows 1 to 4 report a fixed 1000, and rows
				// further down report nothing. Nothing is reported while the page is not visible.
				View topChild = listView.getChildAt(0);
				if (topChild == null) {
					return;
				}
				if (pageVisible) {
					if (firstVisibleItem == 0) {
						scrollController.onScrolled(-topChild.getTop());
					} else if (firstVisibleItem < 5) {
						scrollController.onScrolled(1000);
					}
				}
			}
		});

		// adapter
		favAdapter = new OngoingProgramAdapter(getActivity());
		favAdapter.setHandler(handler);
		// The page's showTime flag is passed on as the adapter's show-progress flag.
		if (showTime) {
			favAdapter.setShowProgress(true);
		} else {
			favAdapter.setShowProgress(false);
		}
		favAdapter.setMode(adapterMode);
		listView.setAdapter(favAdapter);

		updateRiceGroupHead();
	}
	
	private void updateRiceGroupHead() {
		if (showRiceGroupHead) {
			childrenHead.findViewById(R.id.tv_ricegroup_head).setVisibility(View.VISIBLE);
		} else {
			childrenHead.findViewById(R.id.tv_ricegroup_head).setVisibility(View.GONE);
		}
	}

	/**
	 * Maps state to the footer's look. For NODATA, the text depends on tabType and on showTime,
	 * and emptyHeight is set to 223 dp.
	 */
	private void updateFooter() {
		if (state == StateViewController.State.NODATA) {
			if (tabType == 0) {
				loadMoreFooter.showNoDataWithTitle("赶紧去公益项目页看看吧");
			} else {
				if (showTime) {
					loadMoreFooter.showNoDataWithTitle("还没有捐过项目");
				} else {
					loadMoreFooter.showNoDataWithTitle("TA 还没有捐过项目");
				}
			}

			emptyHeight = DensityUtil.dip2px(223);
		} else if (state == StateViewController.State.FINISH) {
			loadMoreFooter.hideFinish();
		} else if (state == StateViewController.State.NORMAL) {
			loadMoreFooter.showDefaultLoading(getActivity());
		} else if (state == StateViewController.State.ERROR) {
			// An error with no rows shows the error footer. With rows present, the footer is
			// removed and added back after 500 ms, and the re-add is skipped if the fragment has
			// lost its activity.
			if (projects.size() == 0) {
				loadMoreFooter.showDefaultError();
			} else {
				listView.removeFooterView(footerView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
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
		final long requestStart = requestTime;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("my_uid", AccountManager.getInstance().getUid());
		// The offset is the number of items already held, so after 40 items the request asks for
		// 20 more starting at 40.
		params.put("start", String.valueOf(projects.size()));
		params.put("limit", String.valueOf(20));
		// Unless showAll is set, tabType 0 asks for ongoing projects and any other value asks for
		// donated ones.
		if (!showAll) {
			if (tabType == 0) {
				params.put("project_status", "ongoing");
			} else {
				params.put("project_status", "donated");
			}
		}

		ApiClient.getInstance().sendRequest(304, params, new JsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
				// Acts only when this callback belongs to the newest request.
				if (requestTime == 0 || requestTime == requestStart) {
					if (handler != null) {
						handler.obtainMessage(4).sendToTarget();
					}
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (requestTime == 0 || requestTime == requestStart) {
					try {
						// A nonzero "error", a null data object or any parse exception all become
						// message 4, so the footer moves to its error look.
						if (response.getInt("error") == 0) {
							JSONObject data = response.getJSONObject("data");
							if (data != null) {
								JSONArray array = data.getJSONArray("rs");
								if (handler != null) {
									Message msg = handler.obtainMessage(3);
									msg.obj = ProjectItem.parseList(array);
									msg.arg1 = data.getInt("count");
									msg.sendToTarget();
								}
							} else {
								if (handler != null) {
									handler.obtainMessage(4).sendToTarget();
								}
							}
						} else {
							if (handler != null) {
								handler.obtainMessage(4).sendToTarget();
							}
						}
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						if (handler != null) {
							handler.obtainMessage(4).sendToTarget();
						}
					}
				}
			}
		});
	}
	
	private void finishLoading() {
		this.loading = false;
		updateFooter();
	}

	@Override
	public void refresh() {
		super.refresh();

		// Only marks the page visible, which enables scroll reports.
		pageVisible = true;
		if (resumed) {
		}
	}
	
	public void setTabType(int tabType) {
		this.tabType = tabType;
	}

	public void onMessageReceived(ScrollListener scrollController) {
		this.scrollController = scrollController;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	@Override
	public void release() {
		super.release();

		// Marks the page hidden. Once views exist, it scrolls the list back to the top and reports
		// offset 0.
		pageVisible = false;

		if (resumed) {
			favAdapter.notifyDataSetChanged();

			listView.setSelection(0);
			scrollController.onScrolled(0);
		}
	}

	public void setAdapterMode(int adapterMode) {
		this.adapterMode = adapterMode;
	}
	
	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public void loadMore() {
		requestProjects();
	}
	
	public void setShowRiceGroupHead(boolean show) {
		this.showRiceGroupHead = show;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry from the error footer shows loading and repeats the request at the same offset.
		case R.id.tv_click_try_again_error: {
			loadMoreFooter.showDefaultLoading(getActivity());
			requestProjects();
		}
			break;
		case R.id.ll_error: {
			// Resets state to NORMAL before redrawing the footer and requesting again.
			state = StateViewController.State.NORMAL;
			updateFooter();
			requestProjects();
		}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fav_project_user_main_page, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews();

		favAdapter.setHandler(handler);
		
		// The first creation shows the loading footer. A recreated view instead clears the old
		// projects, so the request starts again from offset 0 rather than appending.
		if (firstLoad) {
			loadMoreFooter.showDefaultLoading(getActivity());
			firstLoad = false;
		} else {
			projects.clear();
		}
		requestProjects();
		// The handler's detail cases use this context to start activities.
		context = getActivity();
		resumed = true;
	}
}
