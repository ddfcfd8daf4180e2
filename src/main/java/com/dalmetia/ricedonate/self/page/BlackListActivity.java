/*
 * Shows the signed-in user's black list page by page and lets the user open a listed user's page
 * or remove a user from the list. Request callbacks never touch the views directly: each one posts
 * a numbered message (1 or 2 for a page, 166 or 167 for a removal, 14 or 15 for a profile) to
 * BlackListHandler, whose handleMessage updates blackList, the footer, dialogs and navigation. The
 * adapter is given the same handler in onCreate; messages 53 and 18 are not posted anywhere in
 * this class. Removal and profile requests share requestToken, so only the latest of them is acted
 * on.
 */
package com.dalmetia.ricedonate.self.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.im.info.page.InviteActivity;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionLoader;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.self.adapter.BlackListAdapter;
import com.dalmetia.ricedonate.self.model.UserInfo;
import com.dalmetia.ricedonate.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BlackListActivity extends MBaseActivity implements View.OnClickListener {

	private ListView listView;
	private View footerView;
	private StateViewController footer;
	private BlackListAdapter adapter;
	/**
	 * Guards the initial load in onCreate; it is cleared before the first request, so the first
	 * page is asked for once per instance.
	 */
	private boolean firstLoad = true;
	private Handler handler;
	// Start time of the latest request; responses of older or cancelled requests are ignored
	private long requestToken;

	/**
	 * Rows loaded so far, in server order; its size is the offset for the next page, and handler
	 * cases 1, 166 and 18 read or change it.
	 */
	private List<UserInfo> blackList;
	
	public BlackListActivity() {
		blackList = new ArrayList<UserInfo>();
		// onCreate builds another BlackListHandler and replaces this one before any request is
		// sent.
		handler = new BlackListHandler(BlackListActivity.this);
	}

	/**
	 * position comes from message 166, so it must still be the index of the user whose removal was
	 * confirmed.
	 */
	private void removeItem(int position) {
		blackList.remove(position);
		refreshList();
	}
	
	/**
	 * Asks the server to unblock uid and posts message 166 with position in arg1 on success, or
	 * 167 for an HTTP failure, a non-zero error field or a parse exception. Cancelling the loading
	 * dialog sets requestToken to 0, so the late response no longer matches the captured token and
	 * is dropped; a newer removal or profile request also overwrites requestToken and silences
	 * this one.
	 */
	private void removeFromBlackList(final int position, String uid) {
		LoadingDialog.showLoading(BlackListActivity.this,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						requestToken = 0;
					}
				});
		requestToken = System.currentTimeMillis();
		// Each callback compares against this copy: a token of 1000 with requestToken later set to
		// 0 by a cancel makes both callbacks do nothing.
		final long token = requestToken;
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("black_uid", uid);
		map.put("uid", AccountManager.getInstance().getUid());

		ApiClient.getInstance().sendRequest(1314, map, new JsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (token == requestToken) {
					if (BlackListActivity.this.handler != null) {
						BlackListActivity.this.handler.obtainMessage(167).sendToTarget();
					}
					Log.i("jdoe", "Track 333333 Fail");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (token == requestToken) {
					try {
						// getInt throws when the field is missing, which ends in the catch below
						// and is reported as a failure.
						int error = response.getInt("error");
						if (error == 0) {
							Message message = BlackListActivity.this.handler
									.obtainMessage(166);
							Log.i("jdoe", "Track Share Success data:"
									+ response);
							if (BlackListActivity.this.handler != null) {
								message.arg1 = position;
								message.sendToTarget();
							}
						} else {
							if (BlackListActivity.this.handler != null) {
								BlackListActivity.this.handler.obtainMessage(167).sendToTarget();
							}
							Log.i("jdoe", "Track 11111 Fail");
						}
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						if (BlackListActivity.this.handler != null) {
							BlackListActivity.this.handler.obtainMessage(167).sendToTarget();
						}
						Log.i("jdoe", "Track 22222 Fail");
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the profile of uid with the signed-in uid sent as my_uid, parses it and posts it in
	 * message 14, or message 15 on any failure, with the same requestToken check as
	 * removeFromBlackList.
	 */
	private void loadUserInfo(String uid) {
		LoadingDialog.showLoading(BlackListActivity.this,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						requestToken = 0;
					}
				});
		requestToken = System.currentTimeMillis();
		final long token = requestToken;
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("my_uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(316,
				map, new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if (token == requestToken) {
							if (BlackListActivity.this.handler != null) {
								BlackListActivity.this.handler.obtainMessage(15).sendToTarget();
							}
							Log.i("jdoe", "Track 333333 Fail");
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						if (token == requestToken) {
							try {
								int error = response.getInt("error");
								if (error == 0) {
									JSONObject data = response
											.getJSONObject("data");
									Message message = BlackListActivity.this.handler
											.obtainMessage(14);
									// Parsing here means a malformed profile throws into the catch
									// below and becomes message 15 instead of reaching case 14.
									message.obj = UserProfile.parse(data);
									Log.i("jdoe", "Track Share Success data:"
											+ response);
									if (BlackListActivity.this.handler != null) {
										message.sendToTarget();
									}
								} else {
									if (BlackListActivity.this.handler != null) {
										BlackListActivity.this.handler.obtainMessage(15).sendToTarget();
									}
									Log.i("jdoe", "Track 11111 Fail");
								}
							} catch (Exception e) {
								DebugLog.logError(e.getMessage());
								if (BlackListActivity.this.handler != null) {
									BlackListActivity.this.handler.obtainMessage(15).sendToTarget();
								}
								Log.i("jdoe", "Track 22222 Fail");
							}
						}
					}
				});
	}

	/**
	 * Requests one page of 10 entries. With refresh the page starts at 0 and message 1 carries
	 * arg1 = 1 so the handler replaces the list; otherwise start is the current list size, so with
	 * 20 rows loaded rows 20 to 29 are asked for and appended. Page loads do not use requestToken,
	 * so their responses are never dropped as stale; every failure path posts message 2.
	 */
	private void loadBlackList(final boolean refresh) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Must stay equal to the 10 in handler case 1, which treats a shorter page as the end of
		// the list.
		map.put("limit", String.valueOf(10));
		map.put("uid", AccountManager.getInstance().getUid());
		if (refresh) {
			map.put("start", "0");
		} else {
			map.put("start", "" + blackList.size());
		}
		ApiClient.getInstance().sendRequest(
				1315, map,
				new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						Log.i("jdoe", "Track 33333 Fail");
						if (handler != null) {
							handler.obtainMessage(2)
									.sendToTarget();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int error = response.getInt("error");
							if (error == 0) {
								JSONObject data = response.getJSONObject("data");
								JSONArray jarr = data.getJSONArray("black_list");

								if (handler != null) {
									Message obtainMessage = handler
											.obtainMessage(1);
									obtainMessage.obj = UserInfo
											.parseList(jarr);
									if (refresh) {
										obtainMessage.arg1 = 1;
									}
									obtainMessage.sendToTarget();
								}
								Log.i("jdoe", "Track Share Success data:"
										+ response);
							} else {
								Log.i("jdoe", "Track 11111 Fail");
								if (handler != null) {
									handler.obtainMessage(2)
											.sendToTarget();
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							Log.i("jdoe", "Track 22222 Fail");
							if (handler != null) {
								handler.obtainMessage(2)
										.sendToTarget();
							}
						}
					}
				});
	}

	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) (findViewById(R.id.title))).setText("黑名单");
		((ImageButton) (findViewById(R.id.btn_right))).setImageResource(R.drawable.ic_add_friend);
		findViewById(R.id.btn_right).setOnClickListener(this);

		footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
		footer = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error)
				.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lv_list);
		// getCount includes the footer, so the last visible position equals getCount() - 1 only
		// when the footer itself is on screen; the footer must also be in its normal state for the
		// next page to load.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView listView, int state) {
				if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& listView.getLastVisiblePosition() == listView
								.getCount() - 1 && footer.getState() == StateViewController.State.NORMAL) {
					loadNextPage();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemConut, int totalItemCount) {
			}
		});

		// Added before setAdapter, which older ListView versions require for footers to show.
		listView.addFooterView(footerView);
		adapter = new BlackListAdapter(this);
		listView.setAdapter(adapter);
	}

	private void refreshList() {
		adapter.setItems(blackList);
		adapter.notifyDataSetChanged();
	}

	public void loadNextPage() {
		loadBlackList(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.btn_right:
			Intent startIntent = new Intent(this, InviteActivity.class);
			startActivity(startIntent);
			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;

		// Retry from the error footer: shows loading again and asks for the page after the rows
		// already held.
		case R.id.tv_click_try_again_error:
			footer.showDefaultLoading(activity);
			loadBlackList(false);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_page);
		getIntent();
		// Must exist before initViews and setHandler, since the adapter and every request callback
		// post to it.
		handler = new BlackListHandler(this);
		initViews();
		adapter.setHandler(handler);
		
		if (firstLoad) {
			footer.showDefaultLoading(activity);
			firstLoad = false;
			loadBlackList(false);
		}
	}
	
	/**
	 * Applies every result to the views and lists; when the weak reference has been cleared the
	 * message is dropped.
	 */
	private class BlackListHandler extends Handler {
		private WeakReference<BlackListActivity> activityRef;

		BlackListHandler(BlackListActivity activity) {
			activityRef = new WeakReference<BlackListActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			BlackListActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// a page of the black list was loaded
			case 1:
				List<UserInfo> tempList = (List<UserInfo>) msg.obj;
				// A page with fewer than 10 rows means no more pages, so the footer is switched to
				// its finished state.
				if (tempList.size() < 10) {
					footer.hideFinish();
				}
				if (msg.arg1 == 1) {
					blackList.clear();
				}
				blackList.addAll(tempList);

				// Only true when the first or a refreshed page returned no rows.
				if (blackList.size() == 0) {
					footer.showNoData("黑名单为空", R.drawable.no_msg, true);
				}
				refreshList();
				break;

			// loading the black list failed
			case 2:
				ToastUtil.showMessage("网络连接失败，请检查网络");
				// With nothing loaded the footer shows the retry error; otherwise the loaded rows
				// stay and the footer is removed, then added back 500 ms later.
				if (blackList.size() == 0) {
					footer.showDefaultError();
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
				
			// user removed from the black list
			case 166:
				LoadingDialog.dismissLoading();
				// arg1 is the row index captured when the removal was confirmed in case 18.
				removeItem(msg.arg1);
				ToastUtil.showToast("解除黑名单成功", true);
				break;
				
			// removing from the black list failed
			case 167:
				LoadingDialog.dismissLoading();
				ErrorHandler.handleError(activity, msg.arg1);
				break;

			// open the page of a listed user
			case 53:
				final UserInfo user = (UserInfo) msg.obj;
				// Type 22 is opened through InstitutionLoader; every other user needs a profile
				// request first and continues in case 14.
				if (user.userType == 22) {
					InstitutionLoader.getInstance().loadInstitution(activity,
							2, user.uid);
				} else {
					loadUserInfo(user.uid);
				}
				break;

			// user info loaded
			case 14:
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof UserProfile) {
					Intent intent = new Intent(activity, UserMainActivity.class);
					// Only the id returned by DataCache.store travels in the intent, not the
					// profile itself.
					intent.putExtra("intent_key_datacache_id",
							DataCache.getInstance().store(msg.obj));
					startActivity(intent);
					activity.overridePendingTransition(
							R.anim.slide_in_right, R.anim.slide_out_left);
				}
				break;
			// loading user info failed
			case 15:
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("用户数据获取错误");
				break;
			
			// ask to confirm removing the user at arg1
			case 18:
				// Read again when the dialog button is pressed, so the index must still point at
				// the same user then.
				final int position = msg.arg1;
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeFromBlackList(position, blackList.get(position).uid);
					}
					
				};
				new SelectDialog(activity).addButton(0, "确认解除", listener).buildContent().show();
				break;

			default:
				break;
			}
		}
	}
}
