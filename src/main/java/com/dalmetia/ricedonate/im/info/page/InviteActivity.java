/*
 * A screen for adding friends, with a fixed list of five invite channels and a paged user search
 * whose rows can be followed, unfollowed or opened. Search, profile and follow requests go through
 * ApiClient with a numeric request code. Their callbacks post a Message to MainHandler, which
 * updates the result list, toasts and loading dialog on the handler's thread. Search and profile
 * calls record a timestamp in a field and drop any response whose stamp no longer matches, so a
 * newer request or a cancelled dialog silences an older one. The first invite tap fetches share
 * data, caches it in shareBean and tries to shorten its weibo URL before sharing; later taps share
 * at once.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.im.info.controller.FriendPanelAdapter;
import com.dalmetia.ricedonate.im.info.controller.FriendPanelAdapter.FriendItem;
import com.dalmetia.ricedonate.im.info.controller.SharePanelAdapter;
import com.dalmetia.ricedonate.im.info.controller.SharePanelAdapter.ShareItem;
import com.dalmetia.ricedonate.im.info.model.UserProfile.UserProfileList;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener for three views: the search button, the search input and the result
 * overlay (tv_send, edit_input and ll_content_root), dispatched by view id in onClick.
 */
public class InviteActivity extends Activity implements OnClickListener{
	private ListView inviteList;//邀请好友列表
	/**
	 * Holds five entries, in the order their list positions are passed to SocialShare as the
	 * channel type.
	 */
	private List<ShareItem> inviteItems;
	private SharePanelAdapter inviteAdapter;
	
	private View contentRoot;
	private ListView friendListView;
	/**
	 * Backs searchAdapter directly, so any change here must be followed by a notify call on the
	 * adapter.
	 */
	private List<FriendItem> searchResults = new ArrayList<FriendItem>();
	private FriendPanelAdapter searchAdapter;
	
	private EditText searchInput;
	private TextView searchButton;
	
	/**
	 * Stays null until prepareShare succeeds; from then on, invite taps skip the network and share
	 * straight away.
	 */
	private ShareBean shareBean;
	/**
	 * Token for the newest profile request; set to 0 when the loading dialog is cancelled, so no
	 * pending response matches it.
	 */
	private long userRequestTime;
	/**
	 * Token for the newest search request, used the same way as userRequestTime.
	 */
	private long searchRequestTime;
	
	/**
	 * Set when the last page held fewer than 10 rows; it stops the scroll listener from asking for
	 * another page.
	 */
	private boolean noMoreData = false;
	/**
	 * True while a follow-up page is being requested; it decides both the start offset and whether
	 * results are appended or replaced.
	 */
	private boolean loadingMore = false;
	/**
	 * The query of the current search, kept so that later pages reuse it even after the input text
	 * changes.
	 */
	private String keyword = "";
	
	private static final int SEND_MSG_PROFILE_DONE = 14;
	private static final int SEND_MSG_PROFILE_ERROR = 15;
	
	private static final int SEND_MSG_COLLECTION_ADD_DONE = 60;
	private static final int SEND_MSG_COLLECTION_ADD_ERROR = 61;
	
	private static final int SEND_MSG_COLLECTION_CANCEL_DONE = 62;
	private static final int SEND_MSG_COLLECTION_CANCEL_ERROR = 63;
	
	private static final int SEND_MSG_SEARCH_DONE = 68;
	private static final int SEND_MSG_SEARCH_ERROR = 69;
	
	/**
	 * These two codes are not posted by this class's own requests; the handler is handed to
	 * searchAdapter in onCreate and each such message carries a FriendItem in obj.
	 */
	private static final int SEND_MSG_UPDATE_COLLECTION_STATE = 1000;
	private static final int SEND_MSG_SHOW_USER_PROFILE = 1001;
	
	
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that constructs
	 * the activity. That makes it the main thread, so handleMessage may touch views.
	 */
	private Handler messageHandler = new MainHandler(this);
	
	/**
	 * Runs every UI change that follows a network result or a row action. The weak reference lets
	 * it stop quietly once the activity has been collected.
	 */
	private class MainHandler extends Handler {
		private WeakReference<InviteActivity> activityRef;
		
		MainHandler(InviteActivity activity) {
			super();
			activityRef = new WeakReference<InviteActivity>(activity);
		}
		
		public void handleMessage(Message msg) {
			InviteActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case SEND_MSG_PROFILE_DONE:
					LoadingDialog.dismissLoading();
					if (msg.obj != null && msg.obj instanceof UserProfile) {
						Intent intent = new Intent(activity, UserMainActivity.class);
						// The profile object is stored in DataCache rather than the intent, and
						// only the returned id travels as an extra.
						intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
						startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	
					} 
					break;
				
				case SEND_MSG_PROFILE_ERROR:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("用户数据获取错误");
					break;
				
				case SEND_MSG_COLLECTION_ADD_DONE:
					LoadingDialog.dismissLoading();
					// obj is the uid that was followed, and arg2 is the server's follow_status;
					// only the first row with that uid is updated.
					if (msg.obj != null && msg.obj instanceof String) {
						String uid = (String)msg.obj;
						for (FriendItem item : searchResults) {
							if (item.friend.uid.equals(uid)) {
								item.friend.follow = item.followed = true;
								item.friend.followStatus = msg.arg2;
								item.highlighted = false;
								
								searchAdapter.notifyDataSetChanged();
								
								ToastUtil.showToast("关注成功", true);
								
								ProgramState.incrementInfoCount();
								
								break;
							}
						} 
					} 
					break;
					
				case SEND_MSG_COLLECTION_ADD_ERROR:
					LoadingDialog.dismissLoading();
					 
					// arg1 carries the server error code. Only 15002 and 15011 get their own
					// messages; an exception or a transport failure leaves arg1 at 0 and falls
					// through to the generic network message.
					if (msg.arg1 == 15002) {
						ToastUtil.showMessage("不能关注你自己");
					} else if (msg.arg1 == 15011) {
						ToastUtil.showMessage("由于对方的设置，你不能关注他");
					} else { 
						ToastUtil.showMessage("网络连接失败，请检查网络");
					}
					break;
				
				case SEND_MSG_COLLECTION_CANCEL_DONE:
					LoadingDialog.dismissLoading();
					
					// Mirrors the follow case: the matching row is marked unfollowed and
					// highlighted again, and the shared counter is decremented.
					if (msg.obj != null && msg.obj instanceof String) {
						String uid = (String)msg.obj;
						for (FriendItem item : searchResults) {
							if (item.friend.uid.equals(uid)) {
								item.friend.follow = item.followed = false;
								item.highlighted = true;
								
								searchAdapter.notifyDataSetChanged();
								
								ToastUtil.showMessage("取消成功");
								
								ProgramState.decrementInfoCount();
								
								break;
							}
						} 
					}
					break;
				
				
				case SEND_MSG_COLLECTION_CANCEL_ERROR:
					LoadingDialog.dismissLoading();
					
					ToastUtil.showMessage("网络连接失败，请检查网络");
					break;
					
					
				case SEND_MSG_SEARCH_DONE:
					LoadingDialog.dismissLoading();
					
					if (msg.obj != null && msg.obj instanceof UserProfileList) {
						UserProfileList list = (UserProfileList)msg.obj;
						
						// A follow-up page is appended and refreshed in place. A fresh search
						// replaces the list and invalidates the adapter, so rows are rebuilt from
						// scratch.
						if (loadingMore) {
							searchResults.addAll(FriendItem.fromUserProfiles(list));
							searchAdapter.notifyDataSetChanged();
						} else {
							searchResults.clear();
							searchResults.addAll(FriendItem.fromUserProfiles(list));
							searchAdapter.notifyDataSetInvalidated();
						}
						
						loadingMore = false;
						// A short page means the server has run out. For example, a page of 7
						// profiles sets noMoreData, while a full page of 10 allows one more
						// request.
						noMoreData = FriendItem.fromUserProfiles(list).size() < 10;
						
						if (searchResults.size() == 0) {
							ToastUtil.showMessage("抱歉，没有搜索到任何结果");
						} else {
							// The button label doubles as search state, and toggleSearch reads it
							// back: "取 消" means results are showing, "搜 索" means a new search can
							// start.
							searchButton.setText("取 消");
							contentRoot.setVisibility(View.VISIBLE);
						}	
					}
					
					break;
							
				
				case SEND_MSG_SEARCH_ERROR:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("网络连接失败，请检查网络");
					break;
					
					
				case SEND_MSG_UPDATE_COLLECTION_STATE: {
					if (msg.obj != null && msg.obj instanceof FriendItem) {
						FriendItem item = (FriendItem)msg.obj;
						// Tapping the follow control toggles the row: a followed row sends an
						// unfollow request, and otherwise a follow request is sent unless
						// AccountManager reports isSpecialUser.
						if (item.followed) {
							unfollowUser(item.friend.uid);
						} else {
							if (AccountManager.getInstance().isSpecialUser()) {
								ToastUtil.showMessage("游客无法关注，快去注册吧！");
							} else { 
								followUser(item.friend.uid);
							}
						}
					}
					break;
				}
							
				case SEND_MSG_SHOW_USER_PROFILE: {
					// Opens the same destinations as tapping a result row, but the row arrives in
					// obj and is not bounds-checked.
					FriendItem item = (FriendItem)msg.obj;
					// user type 22 is an institution account
					boolean isFoundation = item.friend.userType == 22;
					if (isFoundation) {
						InstitutionNavigator.getInstance().openRequest(activity, item.friend.uid);
					} else {
						loadUserProfile(item.friend.uid);
					}				
					break;
				}
					
			}
		}
	}
	
	
	/**
	 * Adds an s_sc query parameter without disturbing existing ones: "a/b" becomes
	 * "a/b?s_sc=weibo" and "a/b?x=1" becomes "a/b?x=1&s_sc=weibo". Empty or null input returns "".
	 */
	private static String appendShareSource(String url , String thirdkey) {
		String result = "";
		if(TextUtils.isEmpty(url)) {
			return result;
		} else {
			if(url.contains("?")) {
				result = url + "&s_sc=" + thirdkey;
			} else {
				result = url + "?s_sc=" + thirdkey;
			}
		}
		return result;
	}
	
	private void initViews(){
		// Back first closes an open result overlay, and only a second press with nothing shown
		// finishes the screen.
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hideResultsIfShown()) {
					InviteActivity.this.finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			}
		});

		TextView title = (TextView)findViewById(R.id.title);
		title.setText("添加好友");
		
	//发送邀请
		{
			inviteList = (ListView)findViewById(R.id.lv_list);
			inviteList.setHeaderDividersEnabled(false);
			inviteList.setFooterDividersEnabled(false);
			inviteAdapter = new SharePanelAdapter( this);
			inviteItems = new ArrayList<ShareItem>();
			inviteItems.add(new ShareItem(R.drawable.social_ic_sina_weibo, "邀请新浪微博好友"));
			inviteItems.add(new ShareItem(R.drawable.social_ic_weixin, "邀请微信好友"));
			inviteItems.add(new ShareItem(R.drawable.social_ic_timeline, "分享到朋友圈"));
			inviteItems.add(new ShareItem(R.drawable.social_ic_qq, "邀请QQ好友"));
			inviteItems.add(new ShareItem(R.drawable.social_ic_qq, "分享到QQ空间"));
			inviteAdapter.setItems(inviteItems);
			inviteList.setAdapter(inviteAdapter);
			inviteList.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					int item = -1;
					// Only positions 0 to 4 are accepted, matching the five items added above; the
					// list has no header rows, so each position equals the item index.
					if (arg2 >= 0 && arg2 < 5) {
						item = arg2;
					}

					if (item < 0) {
						return;
					}
					
					if (shareBean == null) {
						prepareShare(item);						
					} else {
						shareToChannel(item);
					}
				}
			});
		
		}
		
	
		//搜索
		{
			searchButton = (TextView)findViewById(R.id.tv_send);
			searchButton.setOnClickListener(InviteActivity.this);
			
		
			searchInput = (EditText)findViewById(R.id.edit_input);
			searchInput.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Pressing the keyboard's search key behaves like tapping the button, so while
					// results are showing it clears them instead of searching. Returning false
					// leaves the default editor handling in place.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						toggleSearch();
					}
					return false;
				}
			});
		
			searchInput.setOnClickListener(InviteActivity.this);

			// clear focus by default
			findViewById(R.id.rl_bar).requestFocus();
			// hide the content area by default
			contentRoot = findViewById(R.id.ll_content_root);
			// Search results live inside this overlay, and its visibility is what
			// hideResultsIfShown tests.
			contentRoot.setVisibility(View.INVISIBLE);
			contentRoot.setOnClickListener(InviteActivity.this);
		
		
			friendListView = (ListView)findViewById(R.id.lv_friend_list);
			
			friendListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					// Loads the next page only when scrolling has stopped with the very last row
					// visible and the previous page was full. loadingMore is set first so that
					// searchUsers uses the current size as the offset.
					if(!noMoreData && arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && arg0.getLastVisiblePosition() == arg0.getCount() - 1) {
						loadingMore  = true;
						searchUsers();
					}
				}
	
				@Override
				public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
				
			});
		
			searchAdapter = new FriendPanelAdapter( this);
			searchAdapter.setItems(searchResults);
			friendListView.setAdapter(searchAdapter);
			friendListView.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					
					// Guards against positions outside the current list, which can happen if the
					// list changed between layout and the tap.
					if (arg2 < 0 || searchResults.size() <= 0 || searchResults.size() <= arg2) {
						return;
					}
					
					
					// user type 22 is an institution account
					boolean isFoundation = searchResults.get(arg2).friend.userType == 22;
					if (isFoundation) {
						InstitutionNavigator.getInstance().openRequest(InviteActivity.this, searchResults.get(arg2).friend.uid);
					} else {
						loadUserProfile(searchResults.get(arg2).friend.uid);
					}
					
				}
			});
		}
	}
	
	
	private void shareToChannel(int channelType) {
		SocialShare.openShareActivity(shareBean, this, channelType);
	}
	
	/**
	 * Every outcome ends in shareToChannel: an empty URL, a non-zero error, a parse exception or a
	 * transport failure all share with the URL unchanged. Only a successful reply replaces
	 * weiboBean.url with the short form.
	 */
	private void shareWithShortUrl(final int item, String longurl) {
		if(TextUtils.isEmpty(longurl)) {
			shareToChannel(item);
		} else {
			// The source tag is added before shortening, so the short URL resolves to the tagged
			// long URL.
			longurl = appendShareSource(longurl, "weibo");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url_long",longurl);
			ApiClient.getInstance().sendRequest(807, params, new JsonResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						int error = response.getInt("error");
						if (error == 0) {
							JSONObject data = response.getJSONObject("data");
							String shortUrl = data.getString("url_short");
							shareBean.weiboBean.url = shortUrl;
							shareToChannel(item);
						} else {
							shareToChannel(item);
						}
					} catch (Exception e) {
						Log.e("err","e:" + e);
						shareToChannel(item);
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable error, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, error, errorResponse);
					shareToChannel(item);
				}
			});
		}
	}
	
	
	private void loadUserProfile(String uid)  {
		// Cancelling the dialog zeroes the token, so the callbacks below discard the reply instead
		// of opening a profile after the user backed out.
		LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				userRequestTime = 0;
			}
		});
		
		// save the request time
		userRequestTime =  System.currentTimeMillis();
		// A final copy is captured so each callback can tell whether it still belongs to the
		// newest request.
		final long requestTime = userRequestTime; 
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		if (AccountManager.getInstance().isLoggedIn()) { 
			// my_uid is sent only for a logged-in account; anonymous lookups omit it.
			params.put("my_uid", AccountManager.getInstance().getUid());
		}
		ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (requestTime != userRequestTime)
					return;
				
				try {
					int error = response.getInt("error");
					if (error == 0) {
						JSONObject data = response.getJSONObject("data");
						Message msg = messageHandler.obtainMessage(SEND_MSG_PROFILE_DONE);
						msg.obj = UserProfile.parse(data);
						Log.i("devtrace","Track Share Success data:" + response); 
						if (messageHandler != null) {
							msg.sendToTarget();
						}
					} else {
						if (messageHandler != null) {
							messageHandler.obtainMessage(SEND_MSG_PROFILE_ERROR).sendToTarget();
						}
						Log.i("devtrace","Track 11111 Fail"); 
					}
				} catch(Exception e) {
					DebugLog.logError(e.getMessage());
					if (messageHandler != null) {
						messageHandler.obtainMessage(SEND_MSG_PROFILE_ERROR).sendToTarget();
					}
					Log.i("devtrace","Track 22222 Fail"); 
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				if (requestTime != userRequestTime)
			  		return;
				
				if (messageHandler != null) {
					messageHandler.obtainMessage(SEND_MSG_PROFILE_ERROR).sendToTarget();
				}
				Log.i("devtrace","Track 333333 Fail"); 
			}			
		});
	}
	
	
	private void toggleSearch() {
		// Any search started from here is a fresh one, so loadingMore is cleared to make
		// searchUsers request offset 0 and replace the list.
		loadingMore = false;
		
		if (searchButton.getText().toString().equals("搜 索")) {
			String input = searchInput.getText().toString();
			if (TextUtils.isEmpty(input)) {
				ToastUtil.showMessage("请输入相关用户名");
			} else {
				keyword = input;
				searchUsers();
			}
		} else {
			searchButton.setText("搜 索");
			searchInput.setText("");
			// In this branch the label was "取 消", so the input is emptied and the overlay closed
			// without touching searchResults.
			hideResultsIfShown();
		}
	}
	
	
	/*******************************发邀请*****************************/

	private void prepareShare(final int channelType) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("module", "77");
		ApiClient.getInstance().sendRequest(808, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						JSONObject data = response.getJSONObject("data");
						JSONObject obj = data.getJSONObject("share");
						shareBean = ShareBean.parseBean(obj);
						shareWithShortUrl(channelType, shareBean.weiboBean.url);
					}				
				}catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}			
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		// hideResultsIfShown returns true only when the overlay was already hidden, so the first
		// back press just closes the results.
		if (hideResultsIfShown()) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	    	case R.id.tv_send:
	    		toggleSearch();
       	    	break;
	    	case R.id.edit_input:
	    		// Tapping the input throws away the current results and resets the button to
	    		// search mode, so the next submit starts a new query.
	    		searchResults.clear();
	    		searchAdapter.notifyDataSetInvalidated();
	    		hideResultsIfShown();
	    		searchButton.setText("搜 索");
	    		break;
	    	case R.id.ll_content_root:
	    		hideResultsIfShown();
	    		break;
	    }
	}
	
	/*******************************关注*****************************/
	private void followUser(String uid) {
		LoadingDialog.showLoading(this);
	
		HashMap<String, String> params = new HashMap<String, String>();
		// The caller's uid is sent only when logged in; follow_uid is always the target row's uid.
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("follow_uid", uid);
		
		ApiClient.getInstance().sendRequest(1303, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						if (messageHandler != null) {
							Message msg = messageHandler.obtainMessage(SEND_MSG_COLLECTION_ADD_DONE);
							// The uid goes back in obj so the handler can find the row again,
							// because search results may have been reloaded in the meantime.
							msg.obj = uid;
							JSONObject data = response.getJSONObject("data");
				    		msg.arg2 = data.getInt("follow_status");
				    		
							msg.sendToTarget();
						}
						Log.i("devtrace","Track Share Success data:" + response); 
			    		
					} else {
						if (messageHandler != null) {
							Message msg = messageHandler.obtainMessage(SEND_MSG_COLLECTION_ADD_ERROR);
				    		msg.arg1 = error;
				    		msg.sendToTarget();
						}
						Log.i("devtrace","Track 11111 Fail"); 
					}
				} catch(Exception e) {
					DebugLog.logError(e.getMessage());
					if (messageHandler != null) {
						messageHandler.obtainMessage(SEND_MSG_COLLECTION_ADD_ERROR).sendToTarget();
					}
					Log.i("devtrace","Track 22222 Fail"); 
				}
			}

			public void onFailure(int statusCode, Header[] headers,Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				if (messageHandler != null) {
					messageHandler.obtainMessage(SEND_MSG_COLLECTION_ADD_ERROR).sendToTarget();
				}
				Log.i("devtrace","Track 33333 Fail"); 
			}
		});	
		
	}
	
	/**
	 * Same flow as followUser with request 1304, but the success message carries only the uid,
	 * since there is no follow status to report.
	 */
	private void unfollowUser(String uid) {
		LoadingDialog.showLoading(this);
		
		HashMap<String, String> params = new HashMap<String, String>();
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("follow_uid", uid);
		
		ApiClient.getInstance().sendRequest(1304, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						if (messageHandler != null) {
							Message msg = messageHandler.obtainMessage(SEND_MSG_COLLECTION_CANCEL_DONE);
				    		msg.obj = uid;
				    		msg.sendToTarget();
						}
						Log.i("devtrace","Track Share Success data:" + response); 
			    		
					} else {
						if (messageHandler != null) {
							Message msg = messageHandler.obtainMessage(SEND_MSG_COLLECTION_CANCEL_ERROR);
				    		msg.arg1 = error;
				    		msg.sendToTarget();
						}
						Log.i("devtrace","Track 11111 Fail"); 
					}
				} catch(Exception e) {
					DebugLog.logError(e.getMessage());
					if (messageHandler != null) {
						messageHandler.obtainMessage(SEND_MSG_COLLECTION_CANCEL_ERROR).sendToTarget();
					}
					Log.i("devtrace","Track 22222 Fail"); 
				}
			}

			public void onFailure(int statusCode, Header[] headers,Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				if (messageHandler != null) {
					messageHandler.obtainMessage(SEND_MSG_COLLECTION_CANCEL_ERROR).sendToTarget();
				}
				Log.i("devtrace","Track 33333 Fail"); 
			}
		});	
	}
	
	// hides the search results if visible; returns true only when nothing was hidden
	private boolean hideResultsIfShown() {
		// INVISIBLE rather than GONE keeps the overlay's layout space when it is hidden.
		if (contentRoot.getVisibility() == View.VISIBLE) {
			contentRoot.setVisibility(View.INVISIBLE);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Sends request 312 for the current keyword, 10 rows at a time. It shares one token with the
	 * dialog's cancel listener, so a newer search or a cancelled dialog makes older replies
	 * no-ops.
	 */
	private void searchUsers() 
	{
		// show loading dialog
		LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				searchRequestTime = 0;
			}
		});
		
		// save the request time
		searchRequestTime =  System.currentTimeMillis();
		final long requestTime = searchRequestTime; 
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("keyword", keyword);
		// When loading more, the paging offset is the number of rows already held. For example,
		// with 20 results shown, the request asks for start=20, limit=10. A fresh search starts at 0.
		params.put("start", "" + (loadingMore ? searchResults.size() : 0));
		params.put("limit", "10");
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}

		ApiClient.getInstance().sendRequest(312, params, new JsonResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A reply for an older search, or one that came after the dialog was cancelled, is
				// ignored, so a slow page cannot overwrite newer results.
				if (requestTime != searchRequestTime)
					return;
				
				try {
					int error = response.getInt("error");
			    	if (error == 0) {
			    		JSONArray data = response.getJSONArray("data");
			    		Message msg = messageHandler.obtainMessage(SEND_MSG_SEARCH_DONE);
			    		msg.obj = UserProfileList.parse(data);
			    		Log.i("devtrace","Track Share Success data:" + response); 
			    		if (messageHandler != null) {
			    			msg.sendToTarget();
						}
			    	} else {
			    		if (messageHandler != null) {
			    			messageHandler.obtainMessage(SEND_MSG_SEARCH_ERROR).sendToTarget();
						}
						Log.i("devtrace","Track 11111 Fail"); 
			    	}
				}  catch(Exception e) {
					DebugLog.logError(e.getMessage());
					if (messageHandler != null) {
		    			messageHandler.obtainMessage(SEND_MSG_SEARCH_ERROR).sendToTarget();
					}
					Log.i("devtrace","Track 22222 Fail"); 
				}
			}

			public void onFailure(int statusCode, Header[] headers,Throwable error, JSONObject errorResponse) {
				
				super.onFailure(statusCode, headers, error, errorResponse);
					
				if (requestTime != searchRequestTime)
			  		return;
				
				
				if (messageHandler != null) {
	    			messageHandler.obtainMessage(SEND_MSG_SEARCH_ERROR).sendToTarget();
				}
				Log.i("devtrace","Track 333333 Fail"); 
				
			}
		});	
	
	}
	
	
	/*******************************生命周期*****************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_invite_page);
		initViews();	
		// Must follow initViews, because searchAdapter is created there.
		searchAdapter.setHandler(messageHandler);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detaching the adapter first stops rows from posting follow or profile messages to a
		// screen that is going away.
		searchAdapter.clearHandler();
		
		if (messageHandler != null) {
			messageHandler.removeMessages(SEND_MSG_SEARCH_DONE);
			messageHandler.removeMessages(SEND_MSG_SEARCH_ERROR);
		
			
			messageHandler.removeMessages(SEND_MSG_COLLECTION_ADD_DONE);
			messageHandler.removeMessages(SEND_MSG_COLLECTION_ADD_ERROR);
			
			messageHandler.removeMessages(SEND_MSG_COLLECTION_CANCEL_DONE);
			messageHandler.removeMessages(SEND_MSG_COLLECTION_CANCEL_ERROR);
			
		
			messageHandler.removeMessages(SEND_MSG_PROFILE_DONE);
			messageHandler.removeMessages(SEND_MSG_PROFILE_ERROR);
			
		
			messageHandler.removeMessages(SEND_MSG_UPDATE_COLLECTION_STATE);
		
			// With the handler nulled, network callbacks that still arrive see null and post
			// nothing.
			messageHandler = null;
		}
		
		// Closes any loading dialog still showing, because its pending callback will no longer
		// dismiss it.
		LoadingDialog.dismissLoading();
	}

}
