/*
 * Lists projects for one of three queries chosen by the launching intent, 20 at a time, fetching
 * more when scrolling stops at the end. onCreate reads the extras into requestType and its ids,
 * and the first onResume sends the first request. requestProjects maps requestType to a request id
 * and parameters. Reply callbacks post message 3 with parsed items, 74 with a fallback list, or 4
 * on failure; the handler then updates the list and paging state and calls onLoadFinished to
 * redraw the footer. onDestroy clears the handler and sets it to null, and every reply callback
 * checks for null before posting.
 */
package com.dalmetia.ricedonate.institution.page2;

import android.content.Context;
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
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;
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

public class FieldProjectActivity extends com.dalmetia.ricedonate.app.MBaseActivity implements
		OnClickListener {
	private Button backButton;
	private Context context;

	private ListView listView;
	private OngoingProgramAdapter adapter;
	private View footerView;
	private View headerView;
	private TextView countText;

	private StateViewController loadMoreFooter;
	// 4: by field, 5: by recipient, 6: by field process
	private int requestType = 0;
	private List<ProjectItem> projects = new ArrayList<ProjectItem>();
	/**
	 * Paging state drawn by the footer. FINISH and NODATA stop loadMore, and ERROR shows a retry
	 * or briefly removes the footer.
	 */
	private StateViewController.State state = StateViewController.State.NORMAL;
	private boolean isLoading = false;
	/**
	 * True until the first onResume, which starts loading. Later resumes only re-bind the adapter
	 * and redraw the footer.
	 */
	private boolean isFirstResume = true;
	/**
	 * Account uid read in onCreate and sent with every request. Case 3 compares it with the
	 * account's uid again.
	 */
	private String uid;
	private String targetId;
	private String fieldUid;
	private String title = "";
	/**
	 * Time of the latest request. A reply whose captured time differs from it is ignored.
	 */
	private long lastRequestTime;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Opens the detail page for the project id carried in arg2. An id of 0 is skipped.
			case 18:
				int pid = msg.arg2;
				if (pid != 0) {
					ProgramDetailLoader.getInstance().openDetail(context, pid);
				}
				break;
			// A ProjectDetail payload is stored as the shared current detail before the detail
			// page starts with its projectId. Any other payload only closes the loading dialog.
			case 22:
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof ProjectDetail) {
					ProgramState.currentDetail = (ProjectDetail) msg.obj;
					final Intent intent = new Intent(context, ProgramDetailPage.class);
					intent.putExtra("projectId", ProgramState.currentDetail.projectId);
					context.startActivity(intent);
				}
				break;
			case 23:
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage(R.string.req_detail_err);
				break;

			case 3:
				List<ProjectItem> list = (List<ProjectItem>) msg.obj;
				// A short page ends paging. NODATA needs nothing held yet, an empty page and uid
				// still matching the account's uid. Any other short page gives FINISH.
				if (list.size() < 20) {
					if (projects.size() == 0 && list.size() == 0 && uid.equals(AccountManager
									.getInstance().getUid())) {
						state = StateViewController.State.NODATA;
					} else {
						state = StateViewController.State.FINISH;
					}

				} else {
					state = StateViewController.State.NORMAL;
				}
				projects.addAll(list);
				adapter.setItems(projects);
				adapter.notifyDataSetChanged();
				onLoadFinished();

				break;
			// Fallback for a field-process query with no projects. An empty fallback list gives
			// NODATA. Otherwise the list gets a header and a footer that closes the activity, the
			// items show dimmed, and FINISH stops further paging.
			case 74:
                List tList1 = (List) msg.obj;
                if (tList1.size() == 0) {
                    state = StateViewController.State.NODATA;
                    onLoadFinished();
                    break;
                }
                View head = getLayoutInflater().inflate(R.layout.field_project_empty_header, null);
                View footer = getLayoutInflater().inflate(R.layout.field_project_empty_footer, null);
                footer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                listView.addHeaderView(head);
                listView.addFooterView(footer);
                state = StateViewController.State.FINISH;
                projects.addAll(tList1);
                adapter.setItems(projects);
                adapter.setDimmed(true);
                adapter.notifyDataSetChanged();
                onLoadFinished();
				break;

			// Shows a fixed toast, then the error state of the footer.
			case 4:
				state = StateViewController.State.ERROR;
				ToastUtil.showMessage("网络连接失败，请检查网络");
				onLoadFinished();
				break;

			default:
				break;
			}
		}
	};

	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("" + this.title);

		listView = (ListView) findViewById(R.id.lv_list);
		// The footer starts in its loading look and is added before onResume sets the adapter.
		footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
		loadMoreFooter = new StateViewController(this.footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		loadMoreFooter.showDefaultLoading(this.activity);
		listView.addFooterView(footerView);

		headerView = getLayoutInflater().inflate(R.layout.fav_project_activity_list_head, null);
		countText = (TextView) headerView.findViewById(R.id.tv_count);

		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when scrolling has stopped with the last row visible. That row
				// is the footer.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		adapter = new OngoingProgramAdapter(this.context);
		adapter.setHandler(this.handler);
	}

	private void updateFooter() {
		if (state == StateViewController.State.NODATA) {
			// Here the no-data footer carries a fixed title instead of the default one.
			this.loadMoreFooter.showNoDataWithTitle("赶紧去看看新的项目吧");
		} else if (state == StateViewController.State.FINISH) {
			loadMoreFooter.showFinish(true);
		} else if (state == StateViewController.State.NORMAL) {
			loadMoreFooter.showDefaultLoading(this.activity);
		} else if (state == StateViewController.State.ERROR) {
			// With nothing loaded, the error shows in the footer. With items already listed, the
			// footer is removed and added back 500 ms later.
			if (projects.size() == 0) {
				loadMoreFooter.showDefaultError();
			} else {
				listView.removeFooterView(footerView);
				handler.postDelayed(new Runnable() {
					public void run() {
						FieldProjectActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								FieldProjectActivity.this.listView.addFooterView(footerView);
							}
						});
					}
				}, 500);
			}
		}
	}

	/**
	 * isLoading is set before a request id is chosen. With requestType 0, no request is sent and
	 * isLoading stays true, so loadMore returns early from then on.
	 */
	private void requestProjects() {
		this.isLoading = true;
		this.lastRequestTime = System.currentTimeMillis();
		final long tLastRequestTime = this.lastRequestTime;

		HashMap<String, String> tParams = new HashMap<String, String>();
		tParams.put("uid", this.uid);
		// start is the count already held, so it is 20 after one full page.
		tParams.put("start", String.valueOf(this.projects.size()));
		tParams.put("limit", String.valueOf(20));
		
		int tReqId = 0;
		// Type 4 sends field_id from fieldUid. Types 5 and 6 both read targetId, as recipient_uid
		// with role 3 or as field_id.
		if (this.requestType == 4) {
			tParams.put("field_id", "" + this.fieldUid);
			tReqId = 22;
		}

		if (this.requestType == 5) {
			tParams.put("recipient_uid", "" + this.targetId);
			tParams.put("role", "3");
			
			tReqId = 23;
		}
		
		if (this.requestType == 6) {
			tParams.put("field_id", "" + this.targetId);
			
			tReqId = 27;
		}
		
		if (tReqId != 0) {
			ApiClient.getInstance().sendRequest(tReqId, tParams, new JsonResponseHandler() {
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					
					// only the latest request updates the list
					if ((FieldProjectActivity.this.lastRequestTime == 0L)
							|| (FieldProjectActivity.this.lastRequestTime == tLastRequestTime)) {
						if (FieldProjectActivity.this.handler != null)
							FieldProjectActivity.this.handler.obtainMessage(4).sendToTarget();
					}
				}

				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);

					// Applies the same latest-request rule as onFailure, written as an early
					// return.
					if ((FieldProjectActivity.this.lastRequestTime != 0L)
							&& (FieldProjectActivity.this.lastRequestTime != tLastRequestTime))
						return;
					try {
						int code = response.getInt("error");
						if (code == 0) {
							JSONObject data_json = response.getJSONObject("data");
							if (data_json != null) {
								JSONArray program_list_json = data_json
										.getJSONArray("project_list");
								
								// an empty field process list comes with other projects to show instead
								if (program_list_json.length() == 0 && FieldProjectActivity.this.requestType == 6 && data_json.getInt("empty_flag") == 1) {
									if (FieldProjectActivity.this.handler != null) {
										Message msg = FieldProjectActivity.this.handler
												.obtainMessage(74);
										msg.obj = ProjectItem
												.parseList(data_json
														.getJSONArray("other_list"));
										msg.sendToTarget();
									}
								} else if (FieldProjectActivity.this.handler != null) {
									Message msg = FieldProjectActivity.this.handler
											.obtainMessage(3);
									msg.obj = ProjectItem
											.parseList(program_list_json);
									msg.sendToTarget();
								}

							} else {
								if (FieldProjectActivity.this.handler != null) {
									FieldProjectActivity.this.handler.obtainMessage(4).sendToTarget();
								}
							}

						} else {
							if (FieldProjectActivity.this.handler != null) {
								FieldProjectActivity.this.handler.obtainMessage(
										4)
										.sendToTarget();
							}
						}

					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						if (FieldProjectActivity.this.handler != null) {
							FieldProjectActivity.this.handler.obtainMessage(
									4)
									.sendToTarget();
						}
					}
				}
			});
		}
		
	}

	/**
	 * Clears isLoading and redraws the footer for the new state. The loading dialog is not touched
	 * here.
	 */
	private void onLoadFinished() {
		this.isLoading = false;
		updateFooter();
	}

	/**
	 * Ignored once paging has ended or while a request is in flight. It sets NORMAL but leaves the
	 * footer as drawn until the reply arrives.
	 */
	public void loadMore() {
		if ((this.state == StateViewController.State.NODATA)
				|| (this.state == StateViewController.State.FINISH)
				|| (this.isLoading)) {
			return;
		}
		this.state = StateViewController.State.NORMAL;
		requestProjects();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_click_try_again_error:
			loadMoreFooter.showDefaultLoading(this.activity);
			requestProjects();
			break;
		// Resets the state to NORMAL and redraws the loading footer before requesting again.
		case R.id.ll_error:
			state = StateViewController.State.NORMAL;
			updateFooter();
			requestProjects();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;
		setContentView(R.layout.selfpage);
		this.uid = AccountManager.getInstance().getUid();

		// Extras are checked in order and a later one overrides an earlier one. field_uid beats
		// project_uid, and field_process_uid beats both and replaces targetId.
		Intent intent = getIntent();
		if (intent.hasExtra("project_uid")) {
			this.targetId = intent.getStringExtra("project_uid");
			this.requestType = 5;
		}

		if (intent.hasExtra("field_uid")) {
			this.fieldUid = intent.getStringExtra("field_uid");
			this.requestType = 4;
		}
		
		if (intent.hasExtra("field_process_uid")) {
			this.targetId = intent.getStringExtra("field_process_uid");
			this.requestType = 6;
		}
		
		if (intent.hasExtra("title")) {
			this.title = intent.getStringExtra("title");
		}

		initViews();
		projects.clear();
		this.isFirstResume = true;
		
	}

	protected void onDestroy() {
		super.onDestroy();

		// Removing queued messages and nulling the handler means replies arriving after this point
		// are dropped by their null checks.
		HandlerUtils.removeAllMessages(this.handler);
		this.handler = null;
		LoadingDialog.dismissLoading();
	}

	protected void onResume() {
		super.onResume();
		
		if (this.isFirstResume) {
			loadMoreFooter.showDefaultLoading(this.activity);
			this.isFirstResume = false;
			requestProjects();
		}
		
		// Every resume re-binds the adapter and redraws the footer from the current state.
		listView.setAdapter(adapter);
		updateFooter();
		
		adapter.notifyDataSetChanged();
	}

}
