/*
 * Pages through an institution's projects in a list, 20 at a time, fetching the next page when
 * scrolling stops at the last row. requestProjects sends the institution's requestId with start
 * set to the number of items already held. Its reply callbacks post message 3 (parsed items) or 4
 * (failure) to the UI handler, which appends items, sets the paging state and calls onLoadFinished
 * to redraw the footer. release detaches the handler and refresh reattaches it and issues the
 * first request. onCreateView must run before refresh, since it reads the institution and builds
 * the list and footer.
 */
package com.dalmetia.ricedonate.institution.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.im.info.page.InfoPageBase;
import com.dalmetia.ricedonate.institution.detail.InstitutionInfo;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.self.adapter.OngoingProgramAdapter;
import com.dalmetia.ricedonate.self.model.ProjectItem;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpacialInstitutionProjectList extends
InfoPageBase implements OnClickListener
{
	private View rootView;
	private InstitutionInfo institution;
	private ListView listView;
	/**
	 * Every item loaded so far. Its size is the start offset of the next request, so it should
	 * only grow by appending pages.
	 */
	private List<ProjectItem> projects = new ArrayList<ProjectItem>();
	private OngoingProgramAdapter adapter;
	private View footerView;
	private StateViewController loadMoreFooter;
	private boolean isFirstShow = true;
	private LoadingDialog waitDialog;
	/**
	 * True from requestProjects until onLoadFinished. loadMore checks it so that scrolling starts
	 * only one request at a time.
	 */
	private boolean isLoading = false;
	/**
	 * Paging state drawn by the footer. NORMAL means more pages may follow, FINISH and NODATA stop
	 * loadMore, and ERROR shows a retry or briefly hides the footer.
	 */
	private StateViewController.State state = StateViewController.State.NORMAL;
	/**
	 * Time of the latest request. Each reply compares it with the time it captured and is ignored
	 * once a newer request has started.
	 */
	private long lastRequestTime;
	/**
	 * The fixed handler behind the handler field. The reply callbacks post to it, and initViews
	 * also gives it to the adapter.
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Opens the detail page for the project id carried in arg2. An id of 0 is ignored.
			case 18:
				int pid = msg.arg2;
				if (pid != 0) {
					ProgramDetailLoader.getInstance().openDetail(getActivity(), pid);
				}
				break;
			case 23:
				dismissWaitDialog();
				ToastUtil.showMessage(R.string.req_detail_err);
				break;

			// A short page ends paging. 20 items keep NORMAL, 7 items give FINISH, and 0 items
			// give NODATA even when earlier pages were loaded.
			case 3:
				List<ProjectItem> list = (List<ProjectItem>) msg.obj;
				if (list.size() < 20) {
					if (list.size() == 0) {
						state = (StateViewController.State.NODATA);
					} else {
						state = (StateViewController.State.FINISH);
					}
				} else {
					state = (StateViewController.State.NORMAL);
				}
				projects.addAll(list);
				adapter.setItems(projects);
				adapter.notifyDataSetChanged();
				onLoadFinished();
				break;
			case 4:
				state = (StateViewController.State.ERROR);
				onLoadFinished();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Current target for replies and delayed footer work. release sets it to null and refresh puts
	 * uiHandler back.
	 */
	private Handler handler = uiHandler;

	// 初始化界面控件状态
	private void initViews() {

		listView = (ListView) rootView.findViewById(R.id.lv_list);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when scrolling has stopped with the last row visible. That row
				// is the footer.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {

					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		footerView = getActivity().getLayoutInflater().inflate(
				R.layout.common_footer, null);
		loadMoreFooter = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(
				this);
		// The footer is added here, before refresh sets the adapter.
		listView.addFooterView(footerView);

		adapter = new OngoingProgramAdapter(getActivity());
		adapter.setHandler(handler);

	}

	/**
	 * Common end of every reply, success or failure. It hides the loading dialog, allows the next
	 * request and redraws the footer for the new state.
	 */
	private void onLoadFinished() {
		LoadingDialog.dismissLoading();
		isLoading = false;
		updateFooter();
	}

	private void updateFooter() {
		if (state == StateViewController.State.NODATA) {
			loadMoreFooter.showDefaultNoData();
		} else if (state == StateViewController.State.FINISH) {
			loadMoreFooter.showFinish(true);
		} else if (state == StateViewController.State.NORMAL) {
			loadMoreFooter.showDefaultLoading(getActivity());
		} else if (state == StateViewController.State.ERROR) {
			// With nothing loaded, the error shows in the footer. With items already listed, the
			// footer is removed and added back 500 ms later.
			if (projects.size() == 0) {
				loadMoreFooter.showDefaultError();
			} else {
				listView.removeFooterView(footerView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// getActivity() is null once the fragment is detached, so this delayed
						// callback does nothing if it runs after the page has gone.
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

	/**
	 * Clears the reference after dismissing, so a second call does nothing.
	 */
	private void dismissWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	private void requestProjects() {
		LoadingDialog.showLoading(getActivity());
		isLoading = true;

		lastRequestTime = System.currentTimeMillis();
		final long tLastRequestTime = lastRequestTime;

		HashMap<String, String> tParams = new HashMap<String, String>();

		tParams.put("donor_id", institution.requestId);
		// start is the count already held. After two full pages it is 40, so items 40 to 59 are
		// requested.
		tParams.put("start", String.valueOf(projects.size()));
		tParams.put("limit", String.valueOf(20));

		ApiClient.getInstance().sendRequest(
				313,
				tParams,
				new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						// only the latest request updates the list
						if (lastRequestTime == 0 || lastRequestTime == tLastRequestTime) {
							// The handler is nulled in release, so replies arriving after
							// release are dropped here.
							if (SpacialInstitutionProjectList.this.handler != null) {
								SpacialInstitutionProjectList.this.handler.obtainMessage(4)
								.sendToTarget();
							}
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						if (lastRequestTime == 0 || lastRequestTime == tLastRequestTime) {
							try {
								// A nonzero error code, a missing data object or any exception
								// while parsing is reported as message 4, the same as a network
								// failure.
								int code = response.getInt("error");
								if (code == 0) {

									JSONObject data_json = response
											.getJSONObject("data");
									if (data_json != null) {
										JSONArray program_list_json = data_json.getJSONArray("project_list");
										if (SpacialInstitutionProjectList.this.handler != null) {
											Message msg = SpacialInstitutionProjectList.this.handler
													.obtainMessage(3);
											msg.obj = ProjectItem.parseList(program_list_json);
											msg.sendToTarget();
										}
									} else {
										if (SpacialInstitutionProjectList.this.handler != null) {
											SpacialInstitutionProjectList.this.handler.obtainMessage(4)
											.sendToTarget();
										}
									}

								} else {
									if (SpacialInstitutionProjectList.this.handler != null) {
										SpacialInstitutionProjectList.this.handler.obtainMessage(4)
										.sendToTarget();
									}
								}
							} catch (Exception e) {
								DebugLog.logError(e.getMessage());
								if (SpacialInstitutionProjectList.this.handler != null) {
									SpacialInstitutionProjectList.this.handler.obtainMessage(4)
									.sendToTarget();
								}
							}
						}
					};
				});
	}

	@Override
	public void refresh() {
		super.refresh();

		// A reply that came back while the handler was null was dropped and left isLoading true,
		// so that request is sent again. Its new timestamp also makes the older reply ignored if
		// it still arrives.
		if (handler == null) {
			handler = uiHandler;
			if (isLoading) {
				requestProjects();
			}
		}
		// Only the first refresh starts loading. Later ones just re-bind the adapter and redraw
		// the footer from the current state.
		if (isFirstShow) {
			loadMoreFooter.showDefaultLoading(getActivity());
			isFirstShow = false;
			requestProjects();
		}
		listView.setAdapter(adapter);
		updateFooter();
		adapter.notifyDataSetChanged();

	}

	@Override
	public void release() {
		super.release();

		// Until the next refresh, handler is null, and every reply callback checks for null before
		// posting to it.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		dismissWaitDialog();
		LoadingDialog.dismissLoading();

	}

	/**
	 * Ignored once paging has ended or while a request is in flight. Otherwise it shows the
	 * loading footer and asks for the next page.
	 */
	public void loadMore() {
		if (state == StateViewController.State.NODATA
				|| state == StateViewController.State.FINISH
				|| isLoading) {
			return;
		}
		state = StateViewController.State.NORMAL;
		updateFooter();
		requestProjects();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retrying from the error footer sends the request again without checking isLoading.
		case R.id.tv_click_try_again_error:
			loadMoreFooter.showDefaultLoading(getActivity());
			requestProjects();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle bundle) {
		rootView = layoutInflater.inflate(R.layout.spacial_institution_project_list_page,
				container, false);
		// The institution is read from the shared ProgramState when the view is built, so it must be
		// set before this page is created.
		institution = ProgramState.institutionInfo;

		initViews();

		return rootView;
	}

}
