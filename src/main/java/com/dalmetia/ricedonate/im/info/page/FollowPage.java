/*
 * Shows a paged list of the users that one user follows, or of that user's followers, and lets the
 * viewer follow, unfollow or open any listed user. onCreate reads the target uid and two mode
 * flags from the intent, builds the views and requests the first page. Reaching the end of the
 * list, or tapping the footer's retry, asks for the next page. Each network callback only posts a
 * numbered Message to the FollowHandler, and handleMessage applies it to the shared userList,
 * adapter and footer on the main thread. Request timestamps let late replies from superseded list
 * or detail requests be dropped, and the adapter sends row taps back through the same handler as
 * messages 1000 and 1001.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.im.info.controller.FriendPanelAdapter;
import com.dalmetia.ricedonate.im.info.controller.FriendPanelAdapter.FriendItem;
import com.dalmetia.ricedonate.im.info.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowPage extends MBaseActivity implements OnClickListener {
	/**
	 * Guards the first list request in onCreate; it is cleared as soon as that request is sent.
	 */
	private boolean firstLoad = true;
	private StateViewController listFooter;
	private View footerView;
	private ListView listView;
	private FriendPanelAdapter adapter;
	/**
	 * onCreate replaces this with a new FollowHandler, and callbacks read the field when they
	 * fire, so they post to whichever handler is current.
	 */
	private Handler handler = new FollowHandler(this);
	/**
	 * True lists the users being followed (command 1301, messages 64/65); false lists the
	 * followers (command 1302, messages 66/67).
	 */
	private boolean showFollow = true;
	/**
	 * Changes the title, the empty-list footer and whether the follower list shows follow buttons.
	 */
	public boolean showMyself = false;
	private String userId;
	
	/**
	 * Start time of the detail request still awaited; the loading dialog's cancel sets it to 0,
	 * which no currentTimeMillis stamp matches, so that reply is ignored.
	 */
	private long pendingRequestTime = 0; 
	/**
	 * Latest request time for each list, kept apart so a following-list reply is never judged
	 * against a follower request.
	 */
	private long followingRequestTime;
	private long followerRequestTime; 
	/**
	 * Every row loaded so far; its size is the start offset of the next page, and the handler
	 * appends to it, clears it and searches it by uid.
	 */
	private List<FriendItem> userList = new ArrayList<FriendItem>();
	
	/**
	 * Fetches one user's profile with command 316; success posts 14 with the parsed profile, and
	 * any failure posts 15.
	 */
	private void loadUserDetail(final String uid) {
		// message server to load user detail;
		LoadingDialog.showLoading(FollowPage.this, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestTime = 0;
            }
        });
		// A second call before the reply overwrites pendingRequestTime, so only the newest detail
		// request is acted on.
		final long requestTime = System.currentTimeMillis();
		pendingRequestTime = requestTime;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("my_uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(316, params,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						// responses of cancelled or superseded requests are ignored
						if (requestTime == pendingRequestTime) {
							if (handler != null)
								handler.obtainMessage(15).sendToTarget();
							Log.i("duanchao", "Track " + "333333" + " Fail");
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if (requestTime == pendingRequestTime) {
							try {
								int error = response.getInt("error");
								if (error == 0) {
									JSONObject json = response
											.getJSONObject("data");
									
									  Message message = handler
							                    .obtainMessage(14);
							  
									  // Parsed with the mainpage UserProfile rather than the
									  // info.model one imported here, and case 14 checks for
									  // exactly that type.
									  message.obj = com.dalmetia.ricedonate.im.mainpage.model.UserProfile.parse(json);
											
									Log.i("duanchao", "Track Share Success data:"
											+ response);
									if (handler != null)
										message.sendToTarget();
								} else {
									if (handler != null)
										handler.obtainMessage(15).sendToTarget();
									Log.i("duanchao", "Track " + "11111" + " Fail");
								}
							} catch (Exception e) {
								// A missing "error" or "data" key or a parse failure ends here and
								// is reported the same way as a server error.
								DebugLog.logError(e.getMessage());
								if (handler != null)
									handler.obtainMessage(15).sendToTarget();
								Log.i("duanchao", "Track " + "22222" + " Fail");
							}
						}
					}

					
				});
	}

	/**
	 * Requests up to 10 users, following when getFollowing is set, followers otherwise. With
	 * load_more true the start is 0 and the success message carries arg1 = 1, so the handler
	 * clears userList before adding; otherwise start is userList.size(), e.g. after 20 rows it
	 * asks for start 20, limit 10.
	 */
	private void loadUserList(final boolean load_more, final boolean getFollowing) {
		// message server to load a page of the user list;
		long requestTime;
		// Each call stamps its own list's field; a reply counts only while its stamp still
		// matches, so an older overlapping request for the same list is dropped.
		if (getFollowing)
			requestTime = followingRequestTime = System.currentTimeMillis();
		else
			requestTime = followerRequestTime = System.currentTimeMillis();
		
		HashMap<String, String> params = new HashMap<String, String>();
		if (load_more) 
		{
			if (getFollowing)
				params.put("start", String.valueOf("0"));
			else 
				params.put("start", String.valueOf("0"));
		}	
		else 
		{
			if (getFollowing)
				params.put("start", String.valueOf(userList.size()));
			else 
				params.put("start", String.valueOf(userList.size()));
		}
		
		// Case 64/66 treats a page of fewer than 10 users as the end of the list, so both numbers
		// must stay equal.
		params.put("limit", String.valueOf(10));
		params.put("my_uid", AccountManager.getInstance().getUid());
		params.put("uid", userId);
		final long requestTime2 = requestTime;
		int command = 1301;
		if (!getFollowing)
			command = 1302;
		
		ApiClient.getInstance().sendRequest(command, params,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						// With load_more set, the reply is handled even when a newer request for
						// the same list has started since.
						if (load_more || 
							(getFollowing && requestTime2 == followingRequestTime) ||
							(!getFollowing && requestTime2 == followerRequestTime)) {
							Log.i("duanchao", "Track " + "33333" + " Fail");
	
							if (handler != null) {
								// 65 reports a following-list failure and 67 a follower-list
								// failure; both go to the same handler case.
								int failureId =	 getFollowing ? 
									65 :
									67;

								handler.obtainMessage(failureId).sendToTarget();
							}
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if (load_more || 
							(getFollowing && requestTime2 == followingRequestTime) ||
							(!getFollowing && requestTime2 == followerRequestTime)) {
							try {
								int error = response.getInt("error");
								if (error == 0) {
									JSONObject json = response
											.getJSONObject("data");

									JSONArray jsonUsers = json.getJSONArray("user_list");
									if (handler != null) {
										Message message;
										
										if (getFollowing) {
											message = handler
													.obtainMessage(64);
										}
										else {
											message = handler
													.obtainMessage(66);
										}
										message.obj = UserProfile.UserProfileList.parse(jsonUsers);
										// Tells the handler to clear userList before adding this
										// page.
										if (load_more)
											message.arg1 = 1;
										
										message.sendToTarget();
									}
									
									Log.i("duanchao", "Track Share Success data:"
											+ response);
								} else {
									Log.i("duanchao", "Track " + "11111" + " Fail");
									if (handler != null) {
										int failureId =	 getFollowing ? 
											65 :
											67;
		
										handler.obtainMessage(failureId).sendToTarget();
									}
								}
							} catch (Exception e) {
								DebugLog.logError(e.getMessage());
								Log.i("duanchao", "Track " + "22222" + " Fail");
								if (handler != null) {
									int failureId =	 getFollowing ? 
										65 :
										67;
	
									handler.obtainMessage(failureId).sendToTarget();
								}
							}
						}
					}

					
				});
	}
	
	/**
	 * Follows a user with command 1303. Success posts 60 with the uid, the list mode and the
	 * server's follow_status; a server error posts 61 with the code in arg1, and a transport or
	 * parse failure posts 61 with arg1 left at 0.
	 */
	private void followUser(final String userId) {

		 // Captured when the request starts, so the message carries the mode that was shown at
		 // that time.
		 final boolean isShowFollowPage = showFollow;
		
		LoadingDialog.showLoading(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("follow_uid", userId);
		
		ApiClient.getInstance().sendRequest(1303, params,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						if (handler != null)
							handler.obtainMessage(61).sendToTarget();
						
						Log.i("duanchao", "Track " + "33333" + " Fail");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							int error = response.getInt("error");
							if (error == 0) {
								if (handler != null) {
									Message message = handler.obtainMessage(60);
									message.obj = userId;
									message.arg1 = isShowFollowPage ? 1 : 0;
									// If "data" or "follow_status" is missing this throws, and the
									// catch reports the follow as failed even though the error
									// code was 0.
									message.arg2 = response.getJSONObject("data").getInt("follow_status");
									message.sendToTarget();
								}
								
								Log.i("duanchao", "Track Share Success data:"
										+ response);
							} else {
								Log.i("duanchao", "Track " + "11111" + " Fail");
								if (handler != null) {
									Message message = handler.obtainMessage(61);
									message.arg1 = error;
									message.sendToTarget();
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null)
								handler.obtainMessage(61).sendToTarget();
							Log.i("duanchao", "Track " + "22222" + " Fail");
						}
					}

				}
		);
	}
	
	/**
	 * Unfollows with command 1304; success posts 62 with the uid and the mode snapshot, and every
	 * failure posts 63.
	 */
	private void unfollowUser(final String userId) {
		final boolean isShowFollowPage = showFollow;
		LoadingDialog.showLoading(this);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("follow_uid", userId);
		
		ApiClient.getInstance().sendRequest(1304, params,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					
						if (handler != null)
							handler.obtainMessage(63).sendToTarget();
						
						Log.i("duanchao", "Track " + "33333" + " Fail");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							int error = response.getInt("error");
							if (error == 0) {
								
								Log.i("duanchao", "Track Share Success data:"
										+ response);
								
								if (handler != null) {
									Message message = handler.obtainMessage(62);
									message.obj = userId;
									message.arg1 = isShowFollowPage ? 1 : 0;
									message.sendToTarget();
								}
							} else {
						
								Log.i("duanchao", "Track " + "11111" + " Fail");
								if (handler != null) {
									Message message = handler.obtainMessage(63);
									message.arg1 = error;
									message.sendToTarget();
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null)
								handler.obtainMessage(63).sendToTarget();
							Log.i("duanchao", "Track " + "22222" + " Fail");
						}
					}
				}
		);
	}
	
	/**
	 * Ends a partner relation with command 1309; it reuses 62 and 63, so a success updates the row
	 * exactly like an unfollow.
	 */
	private void removePartner(final String userId) {
		LoadingDialog.showLoading(this);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("partner_uid", userId);
		ApiClient.getInstance().sendRequest(1309, params,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					
						if (handler != null)
							handler.obtainMessage(63).sendToTarget();
						
						Log.i("duanchao", "Track " + "33333" + " Fail");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							int error = response.getInt("error");
							if (error == 0) {
								
								Log.i("duanchao", "Track Share Success data:"
										+ response);
								
								if (handler != null) {
									Message message = handler.obtainMessage(62);
									message.obj = userId;
									message.sendToTarget();
								}
							} else {
						
								Log.i("duanchao", "Track " + "11111" + " Fail" + error);
								if (handler != null) {
									Message message = handler.obtainMessage(63);
									message.arg1 = error;
									message.sendToTarget();
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null)
								handler.obtainMessage(63).sendToTarget();
							Log.i("duanchao", "Track " + "22222" + " Fail");
						}
					}
				}
		);
	}
	
	/**
	 * Dispatches each Message on msg.what and returns at once if the weakly held page is gone; as
	 * an inner class it also reaches the page's fields directly.
	 */
	private class FollowHandler extends Handler {
		private WeakReference<FollowPage> pageRef;

		FollowHandler(FollowPage page) {
			pageRef = new WeakReference<FollowPage>(page);
		}

		@Override
		public void handleMessage(Message msg) {
			FollowPage page = pageRef.get();
			
			if (page == null)
				return;
			
			switch (msg.what) {
			// The profile is stored in DataCache and only its key goes into the intent for
			// UserMainActivity.
			case 14:
				LoadingDialog.dismissLoading();
				
				if (msg.obj != null && msg.obj instanceof com.dalmetia.ricedonate.im.mainpage.model.UserProfile) {
					Intent intent = new Intent(page, UserMainActivity.class);
			        intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
			       
			        startActivity(intent);
				    page.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				}
				break;
			
			case 15:
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("用户数据获取错误");
				break;
			
			case 64:
			case 66: {
				
				// append new page to the list
				if (msg.obj != null
						&& msg.obj instanceof UserProfile.UserProfileList) {
					UserProfile.UserProfileList users = (UserProfile.UserProfileList) msg.obj;

					// A short page means the server has no more rows, e.g. 7 users returned, so
					// the footer stops offering to load.
					if (users.users.size() < 10) {
						listFooter.hideFinish();
					}

					// list reloaded
					if (msg.arg1 == 1) {
						userList.clear();
					}

					List<FriendItem> items = FriendItem.fromUserProfiles(users);
					
					userList.addAll(items);
					
					// The following list always hides follow buttons; the follower list shows them
					// only when the list belongs to the viewer.
					if (msg.what == 64)
						adapter.hideFollowButton = true;
					else
						adapter.showFollowButton = showMyself;
					// An empty list shows a prompt with an image only in the viewer's own lists;
					// otherwise the footer is hidden.
					if (userList.size() == 0) {
						if (showMyself)
						{
							listFooter.showNoData("去找小伙伴吧!",
									R.drawable.bg_friend_mai_page_no_annotation, true);
						}
						else listFooter.hideFinish();
					}

					refreshList();
				}

				break;
			}
				
			// An empty list shows the error footer with its retry link; a non-empty list drops the
			// footer and adds it back 500 ms later, so the next scroll to the end can ask again.
			case 65:
			case 67: {
				
				ToastUtil.showMessage("网络连接失败，请检查网络");

				// load failure
				if (userList.size() == 0)
					listFooter.showDefaultError();
				else {

					// refresh footer to display the loading indicator again.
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
					}, 500); // half second later
				}
				break;
			}
			
			// Finds the row by uid, marks it unfollowed and highlighted, then lowers the info
			// count. Only the first matching row changes; with no match there is no toast and the
			// count stays as it was.
			case 62: {
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof String) {
					String userId = (String) msg.obj;
					
					for (FriendItem item : userList) {
						if (item.friend.uid.equals(userId)) {
							item.followed = false;
							item.friend.follow = false;
							item.highlighted = true;
							adapter.notifyDataSetChanged();

							ToastUtil.showMessage("已取消关注");
							ProgramState.decrementInfoCount();
							break;
						}
					}
				}
				break;
			}
				
			case 63: 
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("网络连接失败，请检查网络");
				break;
			
			// Mirrors case 62: the matching row becomes followed, takes the server's follow status
			// in arg2 and loses its highlight.
			case 60: 
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof String) {
					String userId = (String) msg.obj;
					
					for (FriendItem item : userList) {
						if (item.friend.uid.equals(userId)) {
							item.followed = true;
							item.friend.follow = true;
							item.friend.followStatus = msg.arg2;
							item.highlighted = false;
							adapter.notifyDataSetChanged();
							ToastUtil.showToast("关注成功", true);
							
							ProgramState.incrementInfoCount();
							break;
						}
					}
				}
				break;
				
			case 61: 
				LoadingDialog.dismissLoading();
				// arg1 holds the server error code from followUser; 15002 and 15011 get their own
				// messages, and anything else, including 0 from a transport failure, gets the
				// network message.
				if (msg.arg1 == 15002) {
					ToastUtil.showMessage("不能关注你自己");
				} else if (msg.arg1 == 15011) {
					ToastUtil.showMessage("由于对方的设置，你不能关注他");
				} else {
					ToastUtil.showMessage("网络连接失败，请检查网络");
				}
				break;
				
			// Follow button tap from the adapter. A followed partner (partnerStatus 1) needs
			// confirmation and then removePartner; another followed user is unfollowed at once; an
			// unfollowed user is followed unless the account is a special user.
			case 1000:
				if (msg.obj != null && msg.obj instanceof FriendItem) {
					final FriendItem item = (FriendItem) msg.obj;
					if (item.followed) {
						if (item.friend.partnerStatus == 1) {
							new RiceAlertDialog.Builder(page)
								.setTitle((CharSequence) "取消米伙伴").setMessage("对方是你的米伙伴，取消关注就解除米伙伴关系，是否取消关注？")
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {		
										removePartner(item.friend.uid);
									}
								}).setNegativeButton("否", null).create().show();
						}
						else unfollowUser(item.friend.uid);
					} else {
						if (AccountManager.getInstance().isSpecialUser()) {
							ToastUtil.showMessage("游客无法关注，快去注册吧！");
							// Leaves the switch, so no follow request is sent for a special user.
							break;
						}
						
						followUser(item.friend.uid);
					}
				}
				break;
				
			// Row tap: users of type 22 open through InstitutionNavigator, and all others load
			// their profile first.
			case 1001: {
				FriendItem item = (FriendItem) msg.obj;
				if (item.friend.userType == 22) {
					InstitutionNavigator.getInstance().openRequest(page, item.friend.uid);
				} else {
					loadUserDetail(item.friend.uid);
				}
				break;
			}
				
			}
		}
	}
	
	 /**
	  * Sets one of four titles from the two mode flags, wires the back and search buttons, and
	  * wraps the footer in a StateViewController that the scroll listener and handler read and
	  * update.
	  */
	 private void initViews() {    
	        findViewById(R.id.btn_back).setOnClickListener(this);
	         
	        TextView etTitle = (TextView) findViewById(R.id.title);
	        if (showMyself) {
	        	if (showFollow)
	        		etTitle.setText("我关注的人");
	        	else 
	        		etTitle.setText("关注我的人");
	        }
	        else {
	        	if (showFollow)
	        		etTitle.setText("关注");
	        	else 
	        		etTitle.setText("关注者");
	        }

	        ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
	        btnRight.setImageResource(R.drawable.ic_search_friend);
	        findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
	        findViewById(R.id.btn_right).setOnClickListener(this);
	        
	        footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
			listFooter = new StateViewController(footerView);
			footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
			
			listView = (ListView) findViewById(R.id.lv_list);
			listView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						// Loads more only when scrolling stops with the last row (the footer
						// counts) visible and the footer in NORMAL state, so the loading, error
						// and finished states never fire a second request.
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							if (listFooter.getState() == StateViewController.State.NORMAL) {
								loadMore();
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			// Added before setAdapter, so the footer is in the list from the start.
			listView.addFooterView(footerView);
			
	        adapter = new FriendPanelAdapter(this);
	        listView.setAdapter(adapter);
	 }
	
	/**
	 * Requests the next page from offset userList.size() for the current list mode.
	 */
	public void loadMore() {
		if (showFollow)
			loadUserList(false, true);
		else 
			loadUserList(false, false);
	}
	
	 @Override
	 public void onClick(View v) {
	        switch (v.getId()) {
	            case R.id.btn_back:
	                finish();
	                break;
	            case R.id.btn_right: 
	            	startActivity(new Intent(this,
							SearchFriendActivity.class));
	            	break;
	            case R.id.tv_click_try_again_error: 
	            	// Puts the footer back into its loading state before asking again from the
	            	// current offset.
	            	listFooter.showDefaultLoading(activity);
	            	loadUserList(false, showFollow);
	            	break;
	        }
	 }
	    
	 /**
	  * Extras are read before initViews because the title uses them, and the handler is built
	  * before adapter.setHandler so that row taps post to it.
	  */
	 @Override    
	 public void onCreate(Bundle savedInstanceState) {        
		// call super.
		 super.onCreate(savedInstanceState);        
		 setContentView(R.layout.friend_page);       
		 
		 Intent intent = getIntent();
		 userId = intent.getStringExtra("intent_key_userid");
		 showFollow = intent.getBooleanExtra("intent_key_is_show_follow", true);      
		 showMyself = intent.getBooleanExtra("intent_key_is_show_myself", false);      
	        
		 handler = new FollowHandler(this);
		 initViews();  
		 
		 adapter.setHandler(handler);  
		         
		 // load user list  
		 if (firstLoad) { 
			listFooter.showDefaultLoading(activity);    
			firstLoad = false;     
			if (showFollow)
				loadUserList(false, true);
			else 
				loadUserList(false, false);
		    }  
		}
	   
	/**
	 * Hands userList to the adapter and redraws; each handler case calls this after changing the
	 * list.
	 */
	private void refreshList() {
		adapter.setItems(userList);
		adapter.notifyDataSetChanged();
	}
}
