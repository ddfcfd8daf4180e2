/*
 * Shows a paged list of a user's friends in one of two modes, and lets the viewer follow,
 * unfollow, end a partner link or open a friend's profile. Every network call goes through
 * ApiClient with a JsonResponseHandler that only posts a numbered Message to FriendsHandler, and
 * all list, dialog and toast changes happen in handleMessage. friendItems is the shared state:
 * loads append to it, or clear it on reset, and follow results flip flags on its entries before
 * the adapter redraws. The first load waits until both refresh() and onViewCreated() have run, in
 * either order, and setLoadMode and setTargetUid must be called before that.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.im.info.controller.FriendPanelAdapter;
import com.dalmetia.ricedonate.im.info.controller.FriendPanelAdapter.FriendItem;
import com.dalmetia.ricedonate.im.info.model.FriendInfo;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.StateViewController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsPage extends MBaseFragment implements View.OnClickListener {
	
	/**
	 * True until the first load starts; refresh() and onViewCreated() both check and clear it so
	 * the initial load runs once.
	 */
	private boolean pendingLoad = true;
	/**
	 * Set from outside; in any mode other than 0 it decides whether the adapter shows the follow
	 * button.
	 */
	public boolean isSelfPage;
	/**
	 * Never changed here; followUser and unfollowUser copy it into arg1 of their success message.
	 */
	private boolean initialFollow = true;
	/**
	 * Backing list handed to the adapter; its size is also the start offset of the next page
	 * request.
	 */
	private List<FriendItem> friendItems = new ArrayList<FriendItem>();
	/**
	 * Set by refresh(), so onViewCreated() can start the first load if refresh() came earlier.
	 */
	private boolean pageShown = false;
	/**
	 * Set at the end of onViewCreated(), so refresh() can start the first load if the view already
	 * exists.
	 */
	private boolean viewCreated = false;
	
	/**
	 * 0 selects endpoint 1301 and messages 64/65; any other value, including the default -1,
	 * selects 1302 and messages 66/67.
	 */
	private int loadMode = -1;
	
	/**
	 * Each of these three fields holds the timestamp of the newest request of its kind; a response
	 * is handled only while its captured time still equals the field.
	 */
	private long latestFollowTime;
	private long latestRefreshTime;
	private long latestMoreTime;
	
	/**
	 * Created here and replaced in onViewCreated(), whose instance is the one given to the
	 * adapter. It holds the page through a WeakReference, so handleMessage does nothing once the
	 * page is collected.
	 */
	private Handler handler = new FriendsHandler(this);
	private ListView listView;
	private FriendPanelAdapter adapter;
	private View footerView;
	private StateViewController footerController;
	
	private View rootView;

	private String targetUid;
	
	/**
	 * Requests one page of 10 users, starting at 0 on reset or at the current list size otherwise.
	 * For example, with 20 items loaded the next request sends start 20 and limit 10.
	 * firstHideFollow picks the endpoint, the staleness field and the message codes.
	 */
	private void loadFriends(final boolean reset, final boolean firstHideFollow) {
		
		// 两种列表各自只处理最新请求的response，重置请求的response总是处理
		final long requestTime;
		// Both branches stamp a fresh time, so a newer request of the same kind causes any older
		// one's response to be dropped.
		if (firstHideFollow) {
			requestTime = System.currentTimeMillis();
			latestRefreshTime = requestTime;
		} else {
			requestTime = System.currentTimeMillis();
			latestMoreTime = requestTime;
		}
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		if (reset) {
			data.put("start", String.valueOf("0"));
		} else {
			if (firstHideFollow) {
				data.put("start", String.valueOf(friendItems.size()));
			} else {
				data.put("start", String.valueOf(friendItems.size()));
			}
		}
		data.put("limit", String.valueOf(10));
		// The viewer's own uid and the listed user's uid are both sent.
		data.put("my_uid", AccountManager.getInstance().getUid());
		data.put("uid", targetUid);
		
		
		ApiClient.getInstance().sendRequest(firstHideFollow ? 1301 : 1302, data, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable responseString,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, responseString, errorResponse);
				
				// Failures are reported as 65 or 67, which show a network toast and put the footer
				// into its error state with the retry link.
				if (reset || (firstHideFollow && requestTime == latestRefreshTime) || (!firstHideFollow && requestTime == latestMoreTime)) {
					Log.i("friendtrace", "Track 33333 Fail");
					if (handler != null) {
						(firstHideFollow ? handler.obtainMessage(65) : handler.obtainMessage(67)).sendToTarget();
					}
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				if (reset || (firstHideFollow && requestTime == latestRefreshTime) || (!firstHideFollow && requestTime == latestMoreTime)) {
					try {
						// A non-zero error code in the body is treated the same as a network
						// failure.
						int error = response.getInt("error");
						if (error == 0) {
							JSONArray users = response.getJSONObject("data").getJSONArray("user_list");
							if (handler != null) {
								Message msg = firstHideFollow ? handler.obtainMessage(64) : handler.obtainMessage(66);
								msg.obj = FriendInfo.FriendInfoList.parse(users);
								// arg1 of 1 tells the handler to clear friendItems before
								// appending the new page.
								if (reset) {
									msg.arg1 = 1;
								}
								msg.sendToTarget();
							}
							Log.i("friendtrace", "Track Share Success data:" + response );
						} else {
							Log.i("friendtrace", "Track 11111 Fail");
							if (handler != null) {
								(firstHideFollow ? handler.obtainMessage(65) : handler.obtainMessage(67)).sendToTarget();
							}
						}
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						Log.i("friendtrace", "Track 22222 Fail");
						if (handler != null) {
							(firstHideFollow ? handler.obtainMessage(65) : handler.obtainMessage(67)).sendToTarget();
						}
					}
				}
			} 
		});
	}
	
	/**
	 * Fetches a user's profile from endpoint 316 behind a cancelable loading dialog; message 14
	 * then opens the profile screen, or 15 shows an error toast.
	 */
	private void loadUserInfo(final String uid) {
		LoadingDialog.showLoading(getActivity(), new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Zeroing the field means the in-flight response's requestTime can no longer
				// match, so a cancelled request is ignored when it returns.
				latestFollowTime = 0;
			}
		});
		
		// Any earlier profile request still pending is superseded by this one.
		latestFollowTime = System.currentTimeMillis();
		final long requestTime = latestFollowTime;
		
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("uid", uid);
		data.put("my_uid", AccountManager.getInstance().getUid());
		
		ApiClient.getInstance().sendRequest(316, data, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable responseString,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, responseString, errorResponse);
				
				if (requestTime == latestFollowTime) {
					if (handler != null) {
						handler.obtainMessage(15).sendToTarget();
					}
					Log.i("friendtrace", "Track 333333 Fail");
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				if (requestTime == latestFollowTime) {
					try {
						int error = response.getInt("error");
						if (error == 0) {
							JSONObject rlt = response.getJSONObject("data");
							Message msg = handler.obtainMessage(14);
							msg.obj = UserProfile.parse(rlt);
							Log.i("friendtrace", "Track Share Success data:" + response );
							if (handler != null) {
								msg.sendToTarget();
							}
						} else {
							if (handler != null) {
								handler.obtainMessage(15).sendToTarget();
							}
							Log.i("friendtrace", "Track 11111 Fail");
						}
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						
						if (handler != null) {
							handler.obtainMessage(15).sendToTarget();
						}
						Log.i("friendtrace", "Track 22222 Fail");
					}
				}
			} 
		});
	}
	
	/**
	 * Sends a follow request for uid to endpoint 1303. Success posts 60 with the uid in obj and
	 * the server's follow_status in arg2. Failure posts 61 with the server error code in arg1, or
	 * 0 when obtainMessage supplies none, as on network or parse failure.
	 */
	private void followUser(final String uid) {
		final boolean wasFollow = initialFollow;
		
		// Every outcome posts 60 or 61, and both handler cases dismiss this dialog.
		LoadingDialog.showLoading(getActivity());
		
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("uid", AccountManager.getInstance().getUid());
		data.put("follow_uid", uid);
		
		ApiClient.getInstance().sendRequest(1303, data, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable responseString,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, responseString, errorResponse);
				
				if (handler != null) {
					handler.obtainMessage(61).sendToTarget();
				}
				Log.i("friendtrace", "Track 33333 Fail");					
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				try {
					int error = response.getInt("error");
					if (error == 0) {
						if (handler != null) {
							Message msg = handler.obtainMessage(60);
							msg.obj = uid;
							msg.arg1 = wasFollow ? 1 : 0;
							JSONObject rlt = response.getJSONObject("data");
							// follow_status is copied onto the matching item by case 60.
							msg.arg2 = rlt.getInt("follow_status");
							msg.sendToTarget();
						}
						Log.i("friendtrace", "Track Share Success data:" + response );
					} else {
						if (handler != null) {
							Message msg =  handler.obtainMessage(61);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("friendtrace", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					
					if (handler != null) {
						handler.obtainMessage(61).sendToTarget();
					}
					Log.i("friendtrace", "Track 22222 Fail");
				}
			} 
		});
	}
	
	/**
	 * Same flow as followUser but against endpoint 1304; success posts 62 with the uid, and any
	 * failure posts 63, which shows a generic network toast whatever arg1 holds.
	 */
	private void unfollowUser(final String uid) {
		final boolean wasFollow = initialFollow;
		
		LoadingDialog.showLoading(getActivity());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("follow_uid", uid);

		ApiClient.getInstance().sendRequest(1304, params, new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if (handler != null) {
							handler.obtainMessage(63).sendToTarget();
						}
						Log.i("friendtrace", "Track 33333 Fail");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int error = response.getInt("error");
							if (error == 0) {
								if (handler != null) {
									Message msg = handler.obtainMessage(62);
									msg.obj = uid;
									msg.arg1 = wasFollow ? 1 : 0;
									msg.sendToTarget();
								}
								Log.i("friendtrace", "Track Share Success data:" + response );
							} else {
								if (handler != null) {
									Message msg =  handler.obtainMessage(63);
									msg.arg1 = error;
									msg.sendToTarget();
								}
								Log.i("friendtrace", "Track 11111 Fail");	
							}
						} catch(Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null) {
								handler.obtainMessage(63).sendToTarget();
							}
							Log.i("friendtrace", "Track 22222 Fail");
						}
					}
				});
	}
	
	/**
	 * Builds the footer used for loading, error, finished and no-data states, wires its retry link
	 * to onClick, and attaches the auto-paging scroll listener and the adapter. Needs rootView, so
	 * it runs from onViewCreated().
	 */
	private void initViews() {
		
		footerView = getActivity().getLayoutInflater().inflate(R.layout.common_footer, null);
		footerController = new StateViewController(footerView);
		
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		
		listView = (ListView) rootView.findViewById(R.id.lv_list);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pages only when scrolling stops with the last row in view. getCount includes the
				// footer, so with 10 friends the footer is row 10 and the test is lastVisible ==
				// 10.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// Any footer state other than NORMAL blocks automatic paging here.
						if (footerController.getState() == StateViewController.State.NORMAL) {
							loadMore();
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		// The footer is added before setAdapter, which older Android versions require for ListView
		// footers.
		listView.addFooterView(footerView);
		
		adapter = new FriendPanelAdapter(getActivity());
		listView.setAdapter(adapter);
	}
	
	/**
	 * Passes the same list reference to the adapter each time and then redraws it.
	 */
	private void refreshAdapter() {
		adapter.setItems(friendItems);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs every result on the thread whose Looper it was built on, so network callbacks never
	 * touch views directly.
	 */
	private class FriendsHandler extends Handler {
		private WeakReference<FriendsPage> pageRef;

		FriendsHandler(FriendsPage activity) {
			pageRef = new WeakReference<FriendsPage>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped if the page has already been garbage collected.
			final FriendsPage page = pageRef.get();
			if (page != null) {
				switch (msg.what) {
				case 66: {
					if (msg.obj != null && msg.obj instanceof FriendInfo.FriendInfoList) {
						FriendInfo.FriendInfoList rsp = (FriendInfo.FriendInfoList) msg.obj;
						// A page shorter than the limit of 10 means the server has no more users,
						// so the footer's hideFinish is called; a full page of 10 leaves paging
						// open.
						if (rsp.users.size() < 10) {
							page.footerController.hideFinish();
						}

						// Set only for reset requests, as a reset result replaces the whole list
						// rather than extending it.
						if (msg.arg1 == 1) {
							page.friendItems.clear();
						}

						List<FriendItem> items = FriendPanelAdapter.FriendItem.fromProfiles(rsp);
						page.friendItems.addAll(items);

						// In this mode the follow button appears only on the viewer's own page.
						page.adapter.showFollowButton = page.isSelfPage;
						
						// An empty list after merging shows the no-data footer with a prompt to go
						// find friends.
						if (page.friendItems.size() == 0) {
							if (page.isSelfPage) {
								page.footerController.showNoData("去找小伙伴吧!", R.drawable.bg_friend_mai_page_no_annotation, true);
							} else {
								page.footerController.hideFinish();
							}
							page.footerController.showNoData("去找小伙伴吧!", R.drawable.bg_friend_mai_page_no_annotation, true);
						}
						
						page.refreshAdapter();
					}
					break;
				}
					
				// Both load failures share one path: a network toast and the footer's error state.
				case 67:
				case 65:
					ToastUtil.showMessage("网络连接失败，请检查网络");
					page.footerController.showDefaultError();
					break;
				
				case 64: {
					if (msg.obj != null && msg.obj instanceof FriendInfo.FriendInfoList) {
						FriendInfo.FriendInfoList rsp = (FriendInfo.FriendInfoList) msg.obj;
						if (rsp.users.size() < 10) {
							page.footerController.hideFinish();
						}

						if (msg.arg1 == 1) {
							page.friendItems.clear();
						}

						List<FriendItem> items = FriendPanelAdapter.FriendItem.fromProfiles(rsp);
						page.friendItems.addAll(items);

						// In mode 0 the follow button is always hidden.
						page.adapter.hideFollowButton = true;
						
						if (page.friendItems.size() == 0) {
							if (page.isSelfPage) {
								page.footerController.showNoData("去找小伙伴吧!", R.drawable.bg_friend_mai_page_no_annotation, true);
							} else {
								page.footerController.hideFinish();
							}
							page.footerController.showNoData("去找小伙伴吧!", R.drawable.bg_friend_mai_page_no_annotation, true);
						}
						
						page.refreshAdapter();
					}
					break;
				}
				
				// Carries a FriendItem: a followed item is unfollowed and an unfollowed one is
				// followed.
				case 1000:
					if (msg.obj != null && msg.obj instanceof FriendItem) {
						final FriendItem target = (FriendItem) msg.obj;
						
						if (target.followed) {
							// partnerStatus 1 means the pair are partners; the dialog warns that
							// unfollowing ends that link, and a yes goes through removeFriend
							// instead of unfollowUser.
							if (target.friend.partnerStatus == 1) {
								RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(page.getActivity());
								builder.setTitle("取消米伙伴")
								.setMessage("对方是你的米伙伴，取消关注就解除米伙伴关系，是否取消关注？")
								.setPositiveButton("是", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										page.removeFriend(target.friend.uid);
									}
								})
								.setNegativeButton("否", null)
								.create().show();
							} else {
								unfollowUser(target.friend.uid);
							}
						} else {
							// Guest accounts get a toast asking them to register, and no request
							// is sent.
							if (AccountManager.getInstance().isSpecialUser()) {
								ToastUtil.showMessage("游客无法关注，快去注册吧！");
								break;
							}
							page.followUser(target.friend.uid);
						}
					}
					break;
				// Carries a tapped FriendItem; userType 22 opens InstitutionNavigator with its
				// uid, and every other type has its profile fetched first.
				case 1001:
					
					final FriendPanelAdapter.FriendItem item = (FriendItem) msg.obj;
					if (item.friend.userType == 22) {
						InstitutionNavigator.getInstance().openRequest(page.getActivity(), item.friend.uid);
					} else {
						page.loadUserInfo(item.friend.uid);
					}
					break;
				
				// Updates only the first item whose uid matches, then redraws, shows a success
				// toast and increments the ProgramState info count.
				case 60:
					LoadingDialog.dismissLoading();
					if (msg.obj != null && msg.obj instanceof String) {
						String uid = (String) msg.obj;
						for (FriendItem i : page.friendItems) {
							if (i.friend.uid.equals(uid)) {
								i.friend.follow = true;
								i.followed = true;
								i.friend.followStatus = msg.arg2;
								i.highlighted = false;
								page.adapter.notifyDataSetChanged();
								ToastUtil.showToast("关注成功", true);
								
								ProgramState.incrementInfoCount();
								
								break;
							}
						}
					}
					break;
				// 15002 and 15011 get specific messages (cannot follow yourself, blocked by the
				// other user's settings); anything else, including arg1 0 from network or parse
				// failures, shows the network toast.
				case 61: {
					LoadingDialog.dismissLoading();
					int error = msg.arg1;
					if (error == 15002) {
						ToastUtil.showMessage("不能关注你自己");
					} else if (error == 15011) {
						ToastUtil.showMessage("由于对方的设置，你不能关注他");
					} else {
						ToastUtil.showMessage("网络连接失败，请检查网络");
					}
					break;
				}
				// Shared by unfollowUser and removeFriend; the matched item is marked unfollowed
				// and highlighted, and the info count is decremented.
				case 62:
					LoadingDialog.dismissLoading();
					if (msg.obj != null && msg.obj instanceof String) {
						String uid = (String) msg.obj;
						for (FriendItem i : page.friendItems) {
							if (i.friend.uid.equals(uid)) {
								i.friend.follow = false;
								i.followed = false;
								i.highlighted = true;
								page.adapter.notifyDataSetChanged();
								ToastUtil.showMessage("已取消关注");
								ProgramState.decrementInfoCount();
								break;
							}
						}
					}
					break;
				case 63: {
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("网络连接失败，请检查网络");
					break;
				}
				// The profile goes to UserMainActivity through DataCache, and only the returned id
				// travels in the Intent extra.
				case 14:
					LoadingDialog.dismissLoading();
					if (msg.obj != null && msg.obj instanceof UserProfile) {
						final UserProfile user = (UserProfile) msg.obj;
						
						Intent intent = new Intent(page.getActivity(), UserMainActivity.class);
						intent.putExtra("intent_key_datacache_id", DataCache.getInstance().store(user));
						page.startActivity(intent);
						page.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					break;
				case 15:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("用户数据获取错误");
					break;
				}
			}
		}
	}
	
	/**
	 * Ends the partner link through endpoint 1309; success reuses message 62 so the list updates
	 * as for an unfollow, and failures reuse 63.
	 */
	private void removeFriend(final String partnerUid) {
		LoadingDialog.showLoading(getActivity());
		
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("partner_uid", partnerUid);
		
		ApiClient.getInstance().sendRequest(1309, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable responseString, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, responseString, errorResponse);
				if (handler != null) {
					handler.obtainMessage(63).sendToTarget();
				}
				Log.i("friendtrace", "Track 33333 Fail");
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						if (handler != null) {
							Message msg = handler.obtainMessage(62);
							msg.obj = partnerUid;
							msg.sendToTarget();
						}
						Log.i("friendtrace", "Track Share Success data:" + response );
					} else {
						if (handler != null) {
							Message msg =  handler.obtainMessage(63);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("friendtrace", "Track 11111 Fail" + error);
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) {
						handler.obtainMessage(63).sendToTarget();
					}
					Log.i("friendtrace", "Track 22222 Fail");
				}
			}
		});
	}

	/**
	 * Marks the page shown and, if the view already exists, starts the single initial load for
	 * loadMode; later calls do nothing more because pendingLoad is then false.
	 */
	@Override
	public void refresh() {
		super.refresh();
		
		pageShown = true;
		if (pendingLoad && viewCreated) {
			pendingLoad = false;
			if (loadMode == 0) {
				loadFriends(false, true);
			} else {
				loadFriends(false, false);
			}
		} else if (viewCreated) {
		}
	}
	
	/**
	 * Must be set before the first load, since loadFriends, loadMore and onClick read it to choose
	 * the endpoint.
	 */
	public void setLoadMode(int mode) {
		this.loadMode = mode;
	}
	
	/**
	 * Sent as the uid parameter of every list request, so it must be set before the first load.
	 */
	public void setTargetUid(String uid) {
		this.targetUid = uid;
	}

	/**
	 * Appends the next page for the current mode; the offset comes from friendItems.size().
	 */
	public void loadMore() {
		if (loadMode == 0) {
			loadFriends(false, true);
		} else {
			loadFriends(false, false);
		}
	}
	
	/**
	 * The footer's retry link puts the footer back to loading and re-requests the same page
	 * without reset.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_click_try_again_error:
			footerController.showDefaultLoading(getActivity());
			if (loadMode == 0) {
				loadFriends(false, true);
			} else {
				loadFriends(false, false);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		// Inflated without attaching; initViews() looks up the list inside this root.
		rootView = inflater.inflate(R.layout.friend_page, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Replaces the handler built at field initialisation; this new instance is the one passed
		// to the adapter below.
		handler = new FriendsHandler(this);
		
		initViews();
		
		adapter.setHandler(handler);
		
		// If refresh() already ran, the first load starts here with the footer showing its loading
		// state.
		if (pageShown && pendingLoad) {
			footerController.showDefaultLoading(getActivity());
			pendingLoad = false;
			if (loadMode == 0) {
				loadFriends(false, true);
			} else {
				loadFriends(false, false);
			}
		}
		
		// Set only after the views and adapter exist, because refresh() relies on it before
		// calling loadFriends.
		viewCreated = true;
	}
	

}
