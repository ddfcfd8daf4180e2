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
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.WaitDialog;
import com.dalmetia.ricedonate.im.info.page.BasePageFragment;
import com.dalmetia.ricedonate.institution.model.Institution;
import com.dalmetia.ricedonate.program.model.DataCenter;
import com.dalmetia.ricedonate.program.model.LoadMoreFooter;
import com.dalmetia.ricedonate.program.page.ProjectDetailFetcher;
import com.dalmetia.ricedonate.self.adapter.ProjectListAdapter;
import com.dalmetia.ricedonate.self.model.ProjectItem;
import com.dalmetia.ricedonate.util.HandlerUtil;
import com.dalmetia.ricedonate.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpacialInstitutionProjectList extends
BasePageFragment implements OnClickListener
{
	private View rootView;
	private Institution institution;
	private ListView listView;
	private List<ProjectItem> projects = new ArrayList<ProjectItem>();
	private ProjectListAdapter adapter;
	private View footerView;
	private LoadMoreFooter loadMoreFooter;
	private boolean isFirstShow = true;
	private WaitDialog waitDialog;
	private boolean isLoading = false;
	private LoadMoreFooter.State state = LoadMoreFooter.State.NORMAL;
	private long lastRequestTime;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 18:
				int pid = msg.arg2;
				if (pid != 0) {
					ProjectDetailFetcher.getInstance().fetch(getActivity(), pid);
				}
				break;
			case 23:
				// Only the wait dialog is closed here; the shared LoadingDialog shown by
				// requestProjects is left as it is.
				dismissWaitDialog();
				ToastUtil.showMessage(R.string.req_detail_err);
				break;

			case 3:
				List<ProjectItem> list = (List<ProjectItem>) msg.obj;
				// Pages are requested 20 at a time, so a short page means the server has no more;
				// an empty page is told apart as NODATA.
				if (list.size() < 20) {
					if (list.size() == 0) {
						state = (LoadMoreFooter.State.NODATA);
					} else {
						state = (LoadMoreFooter.State.FINISH);
					}
				} else {
					state = (LoadMoreFooter.State.NORMAL);
				}
				// New items are appended, and projects.size() becomes the next "start" offset, so
				// the list must never be reset between pages.
				projects.addAll(list);
				adapter.setData(projects);
				adapter.notifyDataSetChanged();
				onLoadFinished();
				break;
			case 4:
				state = (LoadMoreFooter.State.ERROR);
				onLoadFinished();
				break;

			default:
				break;
			}
		}
	};

	// 初始化界面控件状态
	private void initViews() {

		listView = (ListView) rootView.findViewById(R.id.lv_list);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading starts only when scrolling stops with the last row, the footer included,
				// in view.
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
		loadMoreFooter = new LoadMoreFooter(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(
				this);
		listView.addFooterView(footerView);

		adapter = new ProjectListAdapter(getActivity());
		adapter.setHandler(handler);

	}

	private void onLoadFinished() {
		LoadingDialog.dismissLoading();
		isLoading = false;
		updateFooter();
	}

	private void updateFooter() {
		if (state == LoadMoreFooter.State.NODATA) {
			loadMoreFooter.showNoData();
		} else if (state == LoadMoreFooter.State.FINISH) {
			loadMoreFooter.showFinished();
		} else if (state == LoadMoreFooter.State.NORMAL) {
			loadMoreFooter.showLoading(getActivity());
		} else if (state == LoadMoreFooter.State.ERROR) {
			// With nothing loaded the footer shows the retry view; with items loaded the footer is
			// taken out and put back after 500 ms so the list redraws without it.
			if (projects.size() == 0) {
				loadMoreFooter.showError();
			} else {
				listView.removeFooterView(footerView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// getActivity() is null once the fragment is detached, so this delayed
						// callback can fail if it runs after the page has gone.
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

	private void dismissWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	private void requestProjects() {
		LoadingDialog.showLoading(getActivity());
		isLoading = true;

		// The time stamp tags this request; a callback whose stamp no longer matches the field is
		// from an older request and is dropped.
		lastRequestTime = System.currentTimeMillis();
		final long tLastRequestTime = lastRequestTime;

		Map<String, String> tParams = new HashMap<String, String>();

		tParams.put("donor_id", institution.donorId);
		// The offset is the count already held, so a repeated call before the reply comes back
		// asks for the same page again.
		tParams.put("start", String.valueOf(projects.size()));
		tParams.put("limit", String.valueOf(20));

		RequestManager.getInstance().request(
				313,
				tParams,
				new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						// only the latest request updates the list
						if (lastRequestTime == 0 || lastRequestTime == tLastRequestTime) {
							// The handler is nulled in onRelease, so replies arriving after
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
								// A non-zero "error" code, missing data or any parse exception all
								// end as message 4, the ERROR state.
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
								LogUtil.log(e.getMessage());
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
	public void onShow() {
		super.onShow();

		// The first show starts loading; later shows only reattach the adapter and refresh the
		// footer from the current state.
		if (isFirstShow) {
			loadMoreFooter.showLoading(getActivity());
			isFirstShow = false;
			requestProjects();
		}
		listView.setAdapter(adapter);
		updateFooter();
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onRelease() {
		super.onRelease();

		// After this, handler is null, and every reply callback checks for null before posting to
		// it.
		HandlerUtil.release(handler);
		handler = null;
		dismissWaitDialog();

	}

	public void loadMore() {
		// NODATA and FINISH end paging, and isLoading stops a second request while one is in
		// flight.
		if (state == LoadMoreFooter.State.NODATA
				|| state == LoadMoreFooter.State.FINISH
				|| isLoading) {
			return;
		}
		state = LoadMoreFooter.State.NORMAL;
		updateFooter();
		requestProjects();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_click_try_again_error:
			loadMoreFooter.showLoading(getActivity());
			requestProjects();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle bundle) {
		rootView = layoutInflater.inflate(R.layout.spacial_institution_project_list_page,
				container, false);
		// The institution is read from the shared DataCenter when the view is built, so it must be
		// set before this page is created.
		institution = DataCenter.currentInstitution;

		initViews();

		return rootView;
	}

}
