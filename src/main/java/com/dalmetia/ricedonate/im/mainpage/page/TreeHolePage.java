/*
 * Shows a user's feed of posts in a paged list and routes the actions taken on its rows. loadItems
 * asks request 1801 for up to 20 posts, starting after those already held. The network callback
 * posts message 3 with the parsed Feed list, or message 4 on any failure, to the handler. The
 * handler appends the posts, sets loadState, and updateFooter then turns the footer into a
 * loading, finished, no-data or error view. Scrolling onto the footer while its state is NORMAL
 * loads the next page, and scroll offsets go to scrollCallback while the page is resumed. The
 * handler also sends like and unlike requests, opens discussion or tag web pages and project
 * details, and rolls back a like that the server refused. setSelf, setAdapterMode, setTargetUid
 * and setRiceGroupHeadVisible must come before onViewCreated, which builds the views and starts
 * the first load.
 */
package com.dalmetia.ricedonate.im.mainpage.page;

import android.content.Context;
import android.content.Intent;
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
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.im.mainpage.ScrollListener;
import com.dalmetia.ricedonate.im.mainpage.adapter.TreeHoleAdapter;
import com.dalmetia.ricedonate.im.mainpage.model.Feed;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.model.StateViewController.State;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TreeHolePage extends MBaseFragment implements OnClickListener {
	private View rootView;
	private Context context;
	private ListView listView;
	private TreeHoleAdapter adapter;
	private View footerView;
	private View headerView;
	private StateViewController footerHelper;
	private String targetUid;
	private ScrollListener scrollCallback;

	/**
	 * Stamps the newest list request; callbacks whose captured stamp differs from it belong to an
	 * older request and are dropped.
	 */
	private long lastRequestTime;

	private List<Feed> items = new ArrayList<Feed>();
	private State loadState = State.NORMAL;
	private boolean loading = false;
	/**
	 * Cleared when the first page arrives, or by the first refresh that has an activity.
	 */
	private boolean needsInitialLoad = true;
	private boolean resumed = false;
	private boolean viewCreated = false;

	private int selectedIndex = -1;

	private boolean riceGroupFlag = false;

	
	private boolean isSelf = true;
	private int adapterMode = 0;

	private boolean riceGroupHeadVisible = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 3: {
				needsInitialLoad = false;
				List<Feed> items = (List<Feed>) msg.obj;
				// 20 is the page size, so a shorter page marks the end. With 40 posts held and 7
				// arriving the state is FINISH; with 0 held and 0 arriving it is NODATA; a full 20
				// leaves NORMAL, so another page may be asked for even if it turns out empty.
				if (items.size() < 20) {
					if (TreeHolePage.this.items.size() == 0
							&& items.size() == 0) {
						loadState = State.NODATA;
					} else {
						loadState = State.FINISH;
					}
				} else {
					loadState = State.NORMAL;
				}

				TreeHolePage.this.items.addAll(items);
				// The adapter is handed the same list object that the fragment appends to.
				adapter.setItems(TreeHolePage.this.items);
				adapter.notifyDataSetChanged();

				onLoadFinished();
				break;
			}
			case 4: {
				loadState = State.ERROR;
				onLoadFinished();
				break;
			}
			case 18: {
				// arg2 carries the id to open; 0 means there is none and nothing happens.
				int uid = msg.arg2;
				if (uid != 0) {
					ProgramDetailLoader.getInstance().openDetail(context, uid);
				}
				break;
			}
			case 24: {
				// arg1 is the post id sent to the server and arg2 the row position, which is used
				// to roll back if the server refuses.
				likeItem(msg.arg1, msg.arg2);
				break;
			}
			case 25: {
				unlikeItem(msg.arg1, msg.arg2);
				break;
			}

			// Cases 70 and 1048577 build the same web page intent with the post's share data; only
			// web_url differs, discussUrl here and tagUrl below.
			case 70: {
				Feed item = (Feed) msg.obj;
				Intent intent = new Intent(getActivity(),
						BannerWebViewActivity.class);
				intent.putExtra("share_title", item.share.title);
				intent.putExtra("share_summary", item.share.summary);
				intent.putExtra("share_img_url",
						item.share.imgUrl);
				intent.putExtra("share_url", item.share.url);
				intent.putExtra("share_weibo_summary",
						item.share.weiboSummary);
				intent.putExtra("share_weibo_img_url",
						item.share.imgUrlWeibo);
				intent.putExtra("jump_back_name", "米树洞");
				intent.putExtra("has_close", true);
				intent.putExtra("has_comment", false);
				intent.putExtra("web_url", item.discussUrl);
				startActivity(intent);
				break;
			}
			case 1048577: {
				Feed item = (Feed) msg.obj;
				Intent intent = new Intent(getActivity(),
						BannerWebViewActivity.class);
				intent.putExtra("share_title", item.share.title);
				intent.putExtra("share_summary", item.share.summary);
				intent.putExtra("share_img_url",
						item.share.imgUrl);
				intent.putExtra("share_url", item.share.url);
				intent.putExtra("share_weibo_summary",
						item.share.weiboSummary);
				intent.putExtra("share_weibo_img_url",
						item.share.imgUrlWeibo);
				intent.putExtra("jump_back_name", "米树洞");
				intent.putExtra("has_close", true);
				intent.putExtra("has_comment", false);
				intent.putExtra("web_url", item.tagUrl);
				startActivity(intent);
				break;
			}

			case 118: {
				int errorCode = msg.arg1;
				// Error 1012 comes with a toast telling guests to register; the like shown on the
				// row at position arg2 is undone by clearing liked and lowering likeNum by one.
				if (errorCode == 1012) {
					ToastUtil.showMessage("游客不能使用此功能，请先去注册吧");
					// undo the like state of the item
					items.get(msg.arg2).liked = 0;
					items.get(msg.arg2).likeNum--;
					adapter.notifyDataSetChanged();
					
				}
				break;
			}

			case 22: {
				LoadingDialog.dismissLoading();
				// The loaded detail is stored in ProgramState.currentDetail before
				// ProgramDetailPage is started with its projectId.
				if (msg.obj != null && msg.obj instanceof ProjectDetail) {
					ProgramState.currentDetail = (ProjectDetail) msg.obj;
					Intent intent = new Intent(context, ProgramDetailPage.class);
					intent.putExtra("projectId", ProgramState.currentDetail.projectId);
					context.startActivity(intent);
				}
				break;
			}
			case 23: {
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage(R.string.req_detail_err);
				break;
			}

			}
		}
	};

	private void likeItem(int id, final int position) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Request 1802 carries the post id and the current user's uid; a nonzero error code is
		// sent back as message 118 with the code in arg1 and the position in arg2.
		params.put("id", "" + id);
		params.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(1802,
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int errorCode = response.getInt("error");
							if (errorCode == 0) {
								if (handler != null) {
								}
							} else {
								Message msg = handler
										.obtainMessage(118);
								msg.arg1 = errorCode;
								msg.arg2 = position;
								msg.sendToTarget();
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null) {
								Message msg = handler
										.obtainMessage(118);
								msg.sendToTarget();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
				});
	}

	private void unlikeItem(int id, final int position) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "" + id);
		params.put("uid", AccountManager.getInstance().getUid());
		// Request 1803 undoes a like; its result is not passed back to the handler.
		ApiClient.getInstance().sendRequest(
				1803, params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int errorCode = response.getInt("error");
							if (errorCode == 0) {
								if (handler != null) {
								}
							} else {
								if (handler != null) {
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
				});
	}

	private void initViews() {
		listView = (ListView) rootView.findViewById(R.id.lv_list);

		footerView = getActivity().getLayoutInflater().inflate(
				R.layout.common_footer, null);
		footerHelper = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error)
				.setOnClickListener(this);
		// The footer and the header are added before setAdapter is called; on older Android
		// versions adding them after setAdapter throws.
		listView.addFooterView(footerView);
		headerView = getActivity().getLayoutInflater().inflate(
				R.layout.user_main_children_head, null);
		listView.addHeaderView(headerView);

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the header and footer rows, so the last position is the
				// footer. The next page is asked for only while the footer's state is NORMAL,
				// which updateFooter leaves for the other states.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)
						&& footerHelper.getState() == State.NORMAL) {
					listView.setSelection(view.getCount() - 1);
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				View v = listView.getChildAt(0);
				if (v != null && resumed) {
					// While the first row is visible its offset is reported; a top of -35 reports
					// 35. Rows 1 to 4 report 1000 as a large offset, and nothing is reported
					// beyond that.
					if (firstVisibleItem == 0) {
						scrollCallback.onScrolled(-v.getTop());
					} else {
						if (firstVisibleItem < 5) {
							scrollCallback.onScrolled(1000);
						}
					}
				}
			}
		});
		adapter = new TreeHoleAdapter(getActivity());
		adapter.setHandler(handler);
		if (isSelf) {
			adapter.setShowTime(true);
		} else {
			adapter.setShowTime(false);
		}
		adapter.setMode(adapterMode);
		listView.setAdapter(adapter);
		updateRiceGroupHead();
	}

	private void updateRiceGroupHead() {
		if (riceGroupHeadVisible) {
			headerView.findViewById(R.id.tv_ricegroup_head).setVisibility(View.VISIBLE);
		} else {
			headerView.findViewById(R.id.tv_ricegroup_head).setVisibility(View.GONE);
		}
	}
	

	private void updateFooter() {
		if (loadState == State.NODATA) {
			if (isSelf) {				
				footerHelper.showNoDataWithTitle("还没有发表树洞");
			} else {
				footerHelper.showNoDataWithTitle("TA 还没有发表树洞");
			}
		} else if (loadState == State.FINISH) {
			footerHelper.hideFinish();

		} else if (loadState == State.NORMAL) {
			footerHelper.showDefaultLoading(getActivity());

		} else if (loadState == State.ERROR) {
			if (items.size() == 0) {
				footerHelper.showDefaultError();
			} else {
				// With posts already shown, a failed page drops the footer and puts it back 500 ms
				// later on the UI thread, unless the fragment has lost its activity by then.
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

	private void loadItems() {
		loading = true;
		// The stamp is kept both locally and in the field, so the callbacks can tell whether a
		// newer request has replaced this one.
		final long requestTime = lastRequestTime = System.currentTimeMillis();
		HashMap<String, String> params = new HashMap<String, String>();
		// On the user's own page with no target set, the current uid is used and kept as the
		// target for later pages.
		if (targetUid == null && isSelf) {			
			targetUid = AccountManager.getInstance().getUid();
		}
		params.put("uid", targetUid);
		params.put("my_uid", AccountManager.getInstance().getUid());
		// Paging goes by offset: with 40 posts held this asks for start 40, limit 20.
		params.put("start", String.valueOf(items.size()));
		params.put("limit", String.valueOf(20));
		params.put("proto_ver", "2");
		ApiClient.getInstance().sendRequest(1801, params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// ignore responses to a request that has been superseded
						if (lastRequestTime != 0 && lastRequestTime != requestTime) {
							return;
						}

						try {
							int errorCode = response.getInt("error");
							if (errorCode == 0) {

								JSONArray items = response.getJSONArray("data");

								if (items != null) {
									if (handler != null) {
										Message msg = handler
												.obtainMessage(3);
										// Posts are parsed on the callback thread and reach the
										// list only through the handler.
										msg.obj = Feed.parseList(items);
										msg.sendToTarget();
									}
								} else {
									if (handler != null) {
										handler.obtainMessage(4)
												.sendToTarget();
									}
								}
							} else {
								if (handler != null) {
									handler.obtainMessage(4)
											.sendToTarget();
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null) {
								handler.obtainMessage(4)
										.sendToTarget();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (lastRequestTime != 0 && lastRequestTime != requestTime) {
							return;
						}

						if (handler != null) {
							handler.obtainMessage(4)
									.sendToTarget();
						}
					}
				});
	}

	private void onLoadFinished() {
		loading = false;
		updateFooter();
	}

	@Override
	public void refresh() {
		super.refresh();
		resumed = true;
		// Shows the loading footer once if the first page has not come in yet.
		if (needsInitialLoad && getActivity() != null) {
			footerHelper.showDefaultLoading(getActivity());
			needsInitialLoad = false;
		}
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	public void setScrollCallback(ScrollListener callback) {
		this.scrollCallback = callback;
	}

	public void setTargetUid(String uid) {
		this.targetUid = uid;
	}

	public void setRiceGroupFlag(boolean flag) {
		this.riceGroupFlag = flag;
	}

	@Override
	public void release() {
		super.release();
		resumed = false;
		// Only after the views exist: the list goes back to its first row and scrollCallback is
		// told the offset is 0.
		if (viewCreated) {
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
			scrollCallback.onScrolled(0);
		}
	}
	
	public void setAdapterMode(int mode) {
		adapterMode = mode;	
	}

	public void setSelf(boolean is){
		isSelf = is;
	}

	public void loadMore() {
		loadItems();
	}

	public void setRiceGroupHeadVisible(boolean riceGroupHeadVisible) {
		this.riceGroupHeadVisible = riceGroupHeadVisible;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_click_try_again_error:
			// The retry link shows the loading footer itself; the ll_error case instead resets
			// loadState to NORMAL and lets updateFooter show it.
			footerHelper.showDefaultLoading(getActivity());
			loadItems();
			break;
		case R.id.ll_error:
			loadState = State.NORMAL;
			updateFooter();
			loadItems();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.tree_hole_page, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
		adapter.setHandler(handler);		
		// The first page is asked for as soon as the views are built; context is set after this.
		loadItems();
		context = getActivity();
		viewCreated = true;
	}
}
