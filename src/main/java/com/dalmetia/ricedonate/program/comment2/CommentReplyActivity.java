/*
 * Displays one comment with its replies, loads the replies ten at a time, and lets the user post a
 * reply or open a replier's profile. Network callbacks do not touch views; they post numbered
 * messages to ReplyHandler, which runs on the main thread's looper and updates the reply list,
 * adapter, footer and dialogs. The replies list, the loading and endReached flags and two request
 * timestamps are shared by the callbacks, the handler and the scroll listener. onCreate must
 * create the handler before initViews hands it to the adapter, and must call resolveTarget before
 * any reply is sent.
 */
package com.dalmetia.ricedonate.program.comment2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.NumberFormatUtils;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.EmojiListenerHost;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.emoji.EmojiKeyboardLayout;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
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

/**
 * Acts as its own refresh, click, emoji and keyboard listener, so user actions enter through the
 * overridden callbacks below.
 */
public class CommentReplyActivity extends MBaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, EmojiListenerHost.EmojiListener, EmojiKeyboardLayout.EmojiKeyboardListener {
	
	private MSwipeRefreshLayout swipeLayout;
	private ListView listView;								// 列表主体View。
	private HotCommentAdapter adapter;
	/**
	 * Wraps the list footer view; its state (loading, error, no data, normal) also decides whether
	 * the scroll listener may start a page.
	 */
	private StateViewController loadFooter;
	
	/**
	 * Set once a page arrives with fewer than ten items; blocks scroll paging until a
	 * pull-to-refresh clears it.
	 */
	private boolean endReached = false;
	/**
	 * True from reloadComments (and onCreate) until hideLoading; the scroll listener skips paging
	 * while it is set.
	 */
	private boolean loading = false;
	/**
	 * Makes the first onResume after onCreate switch the footer to its loading view, then is
	 * cleared so later resumes leave the footer alone.
	 */
	private boolean pendingResumeLoad = true;
	
	/**
	 * Set to a ReplyHandler in onCreate and to null in onDestroy; callbacks test it for null
	 * before posting, so posting stops once it is gone.
	 */
	private Handler handler = null;
	private List<Comment> replies = new ArrayList<Comment>();		// 评论列表。
	
	/**
	 * Overwritten by each successful load's "count" field, or kept when that field is missing;
	 * shown in the title.
	 */
	private int commentCount = 0;	//评论数量
	
	private View sendBg;
	private TextView replyWhoView;
	private EditText replyInput;	
	
	private EmojiKeyboardLayout emojiKeyboard;
	private RelativeLayout emojiLayout;
	
	private int projectId;
	private int bannerId;
	private int dynamicId;
	/**
	 * Id of the parent comment whose replies are listed, from the "reply_id" extra; stays 0 if the
	 * extra is absent.
	 */
	private int replyId;
	/**
	 * A nonzero module routes sends to sendDynamicReply instead of sendReply, and lets onCreate
	 * continue even when all three target ids are 0.
	 */
	private int module;
		
    /**
     * Time of the latest list request; a paging response whose own time no longer matches is
     * treated as stale.
     */
    private long lastRequestTime;
    /**
     * Same stale check for profile requests; cancelling the loading dialog sets it to 0 so the
     * pending response is ignored.
     */
    private long userInfoRequestTime;
    /**
     * With loadMore true no start id is sent and the handler replaces the whole list; with false
     * the request pages on from the last loaded item. For example, if replies holds the parent and
     * items 41 and 42, the request sends start_comment_id 42 with limit 10.
     */
    private void loadComments(final boolean loadMore) {
        // Captured per request so each callback can compare itself against the latest
        // lastRequestTime.
        final long requestTime = lastRequestTime = System.currentTimeMillis();
        HashMap<String, String> reqObj = new HashMap<String, String>();	
		if (!loadMore && replies.size() != 0) {
			reqObj.put("start_comment_id", "" + replies.get(replies.size() - 1).id);
		}
        
        reqObj.put("uid", AccountManager.getInstance().getUid()); 
        reqObj.put("limit", String.valueOf(10));
        reqObj.put("comment_id", "" + replyId);
        ApiClient.getInstance().sendRequest(9, reqObj, new JsonResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
				super.onFailure(statusCode, headers, throwable, json);
                // Full reloads are always delivered, while a paging response is delivered only if
                // no newer request has started since.
                if (loadMore || requestTime == lastRequestTime){
                    Log.i("trace_log", "Track 33333 Fail");
					if (handler != null) handler.obtainMessage(4).sendToTarget();
                }

				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
                if (loadMore || requestTime == lastRequestTime){
                    try {
                        int error = json.getInt("error");
                        if (error == 0){
                            JSONObject data = json.getJSONObject("data");
                            // optInt keeps the previous count when the field is absent.
                            commentCount = data.optInt("count", commentCount);
                            JSONArray commentArray = data.getJSONArray("reply_list");
                            if (handler != null) {
                                Message msg = handler.obtainMessage(3);
                                List<Comment> commentList = new ArrayList<Comment>();
                                commentList = Comment.fromJsonArray(commentArray);
                                // The parent comment is put first when the list is still empty or
                                // on a full reload, which keeps it at index 0 where sendReply
                                // looks for it.
                                if(replies.size()==0||loadMore){
                                    commentList.add(0,Comment.fromJson(data.getJSONObject("comment")));
                                }
                                msg.obj = commentList;
                                if(loadMore) {
                                    // arg1 1 tells the handler to clear replies before adding this
                                    // list.
                                    msg.arg1 = 1;
                                }
                                msg.sendToTarget();
                            }
                            Log.i("trace_log", "Track Share Success data:" + json);
                        }else{
                            Log.i("trace_log", "Track 11111 Fail");
                            if (handler != null) handler.obtainMessage(4).sendToTarget();
                        }
                    }catch(Exception e) {
                        DebugLog.logError(e.getMessage());
                        Log.i("trace_log", "Track 22222 Fail");
                        if (handler != null) handler.obtainMessage(4).sendToTarget();
                    }
                }
		        
			}
        });
    }

	
	/**
	 * Shows a cancellable loading dialog, then asks for the profile of uid, adding my_uid only
	 * when logged in. Success posts 14 with the parsed UserProfile; a failure or error code posts
	 * 15.
	 */
	private void requestUserInfo(String uid){
		LoadingDialog.showLoading(CommentReplyActivity.this, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Zeroing the timestamp makes the in-flight response fail the requestTime check
				// and be dropped.
				userInfoRequestTime = 0;
			}
		});
		final long requestTime = userInfoRequestTime = System.currentTimeMillis();
		HashMap<String, String> reqObj = new HashMap<String, String>();	
        reqObj.put("uid", uid);
        if (AccountManager.getInstance().isLoggedIn()){
        	reqObj.put("my_uid", AccountManager.getInstance().getUid());
        }
        ApiClient.getInstance().sendRequest(316, reqObj, new JsonResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
				super.onFailure(statusCode, headers, throwable, json);		
                if (requestTime == userInfoRequestTime){
            		if (handler != null) {
    					Message msg = handler.obtainMessage(15);
    					msg.sendToTarget();
    				}
                    Log.i("trace_log", "Track 333333 Fail");
                }

				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
                // Acts only on the latest profile request whose dialog was not cancelled.
                if (requestTime == userInfoRequestTime){
                    try {
                        int error = json.getInt("error");
                        if (error == 0){
                            JSONObject data = json.getJSONObject("data");
                            Message msg = handler.obtainMessage(14);
                            UserProfile userProfile = UserProfile.parse(data);
                            msg.obj = userProfile;
                            Log.i("trace_log", "Track Share Success data:" + json);
                            if (handler != null) msg.sendToTarget();
                        }else{
                        	if (handler != null) {
            					Message msg = handler.obtainMessage(15);
            					msg.sendToTarget();
            				}
                            Log.i("trace_log", "Track 11111 Fail");
                        }
                    }catch(Exception e) {
                    	if (handler != null) {
        					Message msg = handler.obtainMessage(15);
        					msg.sendToTarget();
        				}
                        Log.i("trace_log", "Track 22222 Fail");
                    }
                }
		        
			}
        });
	}
	
	/**
	 * Turns posted message codes into UI updates on the main thread, and returns without action
	 * once the weakly held activity is gone.
	 */
	private class ReplyHandler extends Handler{
		private WeakReference<CommentReplyActivity> activityRef;

		ReplyHandler(CommentReplyActivity activity) {
			activityRef = new WeakReference<CommentReplyActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg){
			CommentReplyActivity activity = activityRef.get();
			if (activity == null) return;
			switch (msg.what) {
				case 3:{ // 评论加载成功
					CommentReplyActivity.this.hideLoading();
					List<Comment> commentList = (List<Comment>) msg.obj;
					// The count includes the parent when it was prepended: a first load with nine
					// replies gives ten items and does not end paging, while a later page of nine
					// does.
					if (commentList.size() < 10){
						endReached = true;
						loadFooter.hideFinish();
					}
					// Full reload: drop the old list so the fresh page, parent first, replaces it.
					if (msg.arg1 == 1){
		                replies.clear();
		            }
					replies.addAll(commentList);
				    // The empty state appears only when not even the parent is present.
				    if(replies.size()==0 ){
				    	loadFooter.showNoData("留下第一句话吧",R.drawable.no_comment, true);
				    }
					((TextView)findViewById(R.id.title)).setText(commentCount + " 条回复");
					adapter.setComments(replies);
					adapter.notifyDataSetChanged();
                    break;
				}
				case 4:{ // 评论加载失败
					CommentReplyActivity.this.hideLoading();
					ToastUtil.showMessage("网络连接失败，请检查网络");
					loadFooter.showDefaultError();
					break;
				}
                case 126: { // 回复发送成功
                	LoadingDialog.dismissLoading();
                	replyInput.setText("");
                	ToastUtil.showToast("发送成功",true);
                	// Clears the chosen target so the next send without a tap goes to the parent
                	// again.
                	replyTarget = null;
                	break;
                }
                case 127: { // 回复发送失败，arg1 为错误码
                	LoadingDialog.dismissLoading();
                	// arg1 is 0 when no server error code was set, which falls through to the
                	// generic network message.
                	int error = msg.arg1;
                	if (error == 5004) {
                		ToastUtil.showMessage("游客无法参与项目讨论，请前往注册");
                	} else if (error == 5005) {
                		ToastUtil.showMessage("评论内容不能为空");
                    } else if (error == 15011) {
                        ToastUtil.showMessage("由于对方的设置，你不能回复他");
                    }else{
                		ToastUtil.showMessage("网络连接失败，请检查网络");
                	}
                	break;
                }
				case 100002: { // 点击评论，arg1 为位置
					selectReply(msg.arg1);
					break;
				}
				case 100003: { // 点击用户名，arg1 为位置，obj 为评论
					int position = msg.arg1;
					Comment comment = (Comment) msg.obj;
					if (position >= 0 && position < replies.size()) {
						String uid = "";
						int userType = 0;
						// arg2 1 selects the user being replied to in this comment; any other
						// value selects its author.
						if (msg.arg2 == 1) {
							uid = comment.replyUserUid;
							userType = comment.replyUserType;
						} else {
							uid = comment.uid;
							userType = comment.userType;
						}
						if (!TextUtils.isEmpty(uid)) {
							// 类型 22 跳转机构页面，其余先获取用户资料
							if (userType == 22) {
								InstitutionNavigator.getInstance().openRequest(activity, uid);
							} else {
								requestUserInfo(uid);
							}
						}
					}

					break;
				}
				case 14: { // 用户资料获取成功
					LoadingDialog.dismissLoading();
					if (msg.obj != null && msg.obj instanceof UserProfile) {
						UserProfile userProfile = (UserProfile) msg.obj;
						Intent intent = new Intent(activity, UserMainActivity.class);
						// DataCache.put returns a key that the profile page receives instead of
						// the object itself.
						intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
						// For the user's own profile the page is also flagged, and the profile is
						// stored in ProgramState.mainPagePanel.
						if (userProfile.oneself) {
							intent.putExtra("is_myself", true);
							ProgramState.mainPagePanel = userProfile;
						}
						CommentReplyActivity.this.startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					break;
				}
				case 15: { // 用户资料获取失败
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("用户数据获取错误");
					break;
				}
			}
		}
	}
	
	/**
	 * 选中要回复的评论，并弹出键盘。
	 * @param position 评论在列表中的位置
	 */
	private void selectReply(final int position) {
		// Out-of-range positions are ignored. Setting replyTarget makes sendReply address this
		// comment and its author rather than the parent.
		if (position >= 0 && position < replies.size()) {
			Comment comment = replies.get(position);
			replyWhoView.setText(buildReplyHint(comment.nickname));
			showReplyTarget();
			replyInput.requestFocus();
			showKeyboard();
			replyTarget = comment;
		}
	}
	
    /**
     * Sets loading and shows the footer spinner before the request; loadNew is passed on as
     * loadComments' loadMore flag, so true means a full reload and false the next page.
     */
    private void reloadComments(boolean loadNew) {
        loading = true;
		loadFooter.show();
		loadFooter.showDefaultLoading(context);
		if (!loadNew) {
			loadFooter.showDefaultLoading(context);
		}
		loadComments(loadNew);
	}
	
	/**
	 * Filled by resolveTarget: the request key and id naming what the reply belongs to, plus
	 * request type codes for listing and sending.
	 */
	private String targetKey = "";
	private int targetId = 0;
	private int listType = 0;
	private int sendType = 0;
	/**
	 * Comment chosen by tapping; null means replies go to the parent at replies.get(0).
	 */
	private Comment replyTarget;
	/**
	 * Priority is banner, then dynamic, then project; onCreate reads the extras in the same order
	 * and stores only one of these ids.
	 */
	private void resolveTarget() {
		if (bannerId != 0) {
			targetKey = "banner_id";
			targetId = bannerId;
			listType = 1003;
			sendType = 1004;
		} else if (dynamicId != 0) {
			targetKey = "dynamic_id";
			targetId = dynamicId;
			listType = 1006;
			sendType = 1007;
		} else {
			targetKey = "project_id";
			targetId = projectId;
			listType = 7;
			sendType = 8;
		}
	}
	
	/**
	 * Builds a reply for the resolved target and sends it with sendType; outcomes reach the
	 * handler as 126, or 127 with the server error code in arg1 when one was returned.
	 */
	private void sendReply(final String comment) {
		String uid = AccountManager.getInstance().getUid();
		HashMap<String, String> reqObj = new HashMap<String, String>();	
        reqObj.put(targetKey, "" + targetId);
        reqObj.put("uid", uid);
        reqObj.put("content", comment);
        if (replyTarget != null) {
        	reqObj.put("reply_id", "" + replyTarget.id);
			reqObj.put("reply_uid", replyTarget.uid);
		} else if (replies.isEmpty()) {
			// No arg1 is set, so the handler shows its generic network message.
			if (handler != null) handler.obtainMessage(127).sendToTarget();
			return;
		} else {
			// With no reply selected, the reply goes to replies.get(0), which is the parent
			// comment. This needs at least one loaded item: with an empty list the send is
			// reported as failed above.
			reqObj.put("reply_id", "" + replies.get(0).id);
			reqObj.put("reply_uid", "" + replies.get(0).uid);
		}
        ApiClient.getInstance().sendRequest(sendType, reqObj, new JsonResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
				super.onFailure(statusCode, headers, throwable, json);	
                if (handler != null) handler.obtainMessage(127).sendToTarget();
				Log.i("trace_log", "Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);	
				try {
					int error = json.getInt("error");
					if (error == 0) {
						JSONObject data = json.getJSONObject("data");
						Message msg = handler.obtainMessage(126);
						msg.obj = Comment.fromJson(data);
						Log.i("trace_log", "Track Share Success data:" + json);
						if (handler != null) msg.sendToTarget();
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(127);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("trace_log", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) handler.obtainMessage(127).sendToTarget();
					Log.i("trace_log", "Track 22222 Fail");
				}
			}
        });
	}

    
    /**
     * 初始化UI。
     */
    private void initViews() {
    	 swipeLayout = (MSwipeRefreshLayout) findViewById(R.id.swipe_layout);
    	 swipeLayout.setOnRefreshListener(this);
    	// 返回按钮
    	findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText("0 条讨论");
		// Banner and dynamic discussions get a plain label; a later successful load overwrites the
		// title with the reply count in every case.
		if(bannerId!=0){
			((TextView)findViewById(R.id.title)).setText("讨论");
		}
		if(dynamicId!=0){
			((TextView)findViewById(R.id.title)).setText("讨论");
		}
    
		emojiKeyboard = (EmojiKeyboardLayout) findViewById(R.id.emoji_keyboard_comment_page);
		emojiKeyboard.setEmojiListener(this);
		replyInput = (EditText) emojiKeyboard.findViewById(R.id.edit_input);
		replyInput.setHint("回复这条讨论...");
		replyWhoView = (TextView) findViewById(R.id.tv_reply_who);
		sendBg = findViewById(R.id.tv_send_bg);
		sendBg.setOnClickListener(this);
		
		// The footer view is added below the last item so its loading, error and empty states show
		// in the list; its retry button goes to onClick.
		View v = getLayoutInflater().inflate(R.layout.common_footer, null);
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		listView.addFooterView(v);
		loadFooter = new StateViewController(v);
		v.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		adapter = new HotCommentAdapter(CommentReplyActivity.this);
		adapter.setComments(replies);
		// The adapter receives the handler at this point, which is why onCreate creates the
		// handler before calling initViews.
		adapter.setHandler(handler);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,int scrollstate) {
                // State 0 is SCROLL_STATE_IDLE; getCount includes the footer, so the test means
                // the footer row is visible after scrolling stops.
                if(scrollstate == 0 &&
                        view.getLastVisiblePosition() == view.getCount() - 1) {
                    // 滚到最后，加载更多数据
                	 if (!endReached && !loading) {
                   	     // Only a footer in NORMAL state may start a page, so an error or no-data
                   	     // footer does not trigger repeated requests.
                   	     if (loadFooter.getState() == StateViewController.State.NORMAL) {
                   	    	 listView.setSelection(view.getCount() - 1);
                   	    	 reloadComments(false);
                   	     }
                   	  }
                }
            }

            @Override
            public void onScroll(AbsListView view,int firstVisibleItem,
            		int visibleItemCount,int totalItemCount) {}
        });
    
    	emojiLayout = (RelativeLayout) emojiKeyboard.findViewById(R.id.rl_emoji);
    }
    
    /**
     * 收起表情键盘，隐藏发送遮罩和回复对象。
     */
    private void resetInput() {
    	// Closes the emoji panel and removes the send mask and reply-target label; replyTarget
    	// itself is left as it is.
    	emojiKeyboard.hideEmojiPanel();
		hideSendButton();
		hideReplyTarget();
    }
    
    private void showSendButton() {
    	// sendBg is a tappable mask; tapping it runs resetInput through onClick.
    	sendBg.setVisibility(View.VISIBLE);
    }
    
    private void hideSendButton() {
    	sendBg.setVisibility(View.GONE);
    }
    
    private void showReplyTarget() {
    	replyWhoView.setVisibility(View.VISIBLE);
    }
    
    private void hideReplyTarget() {
    	replyWhoView.setVisibility(View.GONE);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(replyInput, 0);
    }

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.comment_list_page2);
		pendingResumeLoad = true;
		Intent intent = getIntent();
		// Extras are read in a fixed order, so only one of the banner, dynamic or project ids is
		// set even if the intent carries several.
		if(intent.hasExtra("module")){
			module = intent.getIntExtra("module", 0);
		}
		if(intent.hasExtra("banner_id")){
			bannerId = intent.getIntExtra("banner_id", 0);
		}else if(intent.hasExtra("dynamic_id")){
			dynamicId = intent.getIntExtra("dynamic_id", 0);
		}else{
			projectId = intent.getIntExtra("project_id", 0);
		}
		// Without any id or module there is nothing to load, so the page closes at once.
		if(projectId == 0 && bannerId == 0 && dynamicId == 0 && module==0){
			//抱歉，详情数据获取失败
			ToastUtil.showMessage("抱歉，详情数据获取失败");
			this.finish();
		}else{
			if(intent.hasExtra("reply_id")){
				replyId = intent.getIntExtra("reply_id", 0);
			}
			// Order matters: handler first, then views (the adapter takes the handler), then the
			// target, then the first request.
			handler = new ReplyHandler(this);
        	replies.clear();
        	initViews();
			endReached = false;
			loading = true;
			resolveTarget();
			// false means paging, but with an empty list no start id is sent, and the empty list
			// makes the response prepend the parent.
			reloadComments(false);
			new EmojiListenerHost(this).setListener(this);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null){
			adapter.clearHandler();
		}
		// Removes queued messages and nulls the handler so late network callbacks skip their
		// posts.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		LoadingDialog.dismissLoading();
	}

    /**
     * 初始化List数据。
     */
	@Override
	public void onRefresh() {
        // If a request is running its timestamp is zeroed; reloadComments then starts a new one
        // with a fresh timestamp.
        if (loading) {
		    lastRequestTime = 0;
			loadFooter.showDefaultLoading(context);
        }
		// Pull-to-refresh re-enables paging and asks for a full reload that replaces the list.
		endReached = false;
		reloadComments(true);
	}

	@Override
	protected void onResume() {
			super.onResume();
			if (pendingResumeLoad) {
				pendingResumeLoad = false;
				loadFooter.showDefaultLoading(context);
			}
	}
	
    private void hideLoading() {
        // Called by the handler on both success and failure; it stops the pull-to-refresh spinner
        // and allows paging again.
        loading = false;
		swipeLayout.setRefreshing(false);
		loadFooter.showDefaultLoading(context);
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Retry after an error does a full reload.
			case R.id.tv_click_try_again_error:
                loadFooter.showDefaultLoading(context);
				reloadComments(true);
				break;
			case R.id.btn_back:
				resetInput();
				this.finish();
				break;
			// Empty text is refused locally; otherwise module picks the endpoint, and the text
			// goes through NumberFormatUtils.encodeContent before sending.
			case R.id.tv_send:{ 
				String comment = replyInput.getText().toString();
		        if (TextUtils.isEmpty(comment)) {
		        	ToastUtil.showMessage("请输入评论内容");
				}else{
					LoadingDialog.showLoading(this);
					resetInput();
					if (module == 0){
						sendReply(NumberFormatUtils.encodeContent(comment));
					}else{
						sendDynamicReply(NumberFormatUtils.encodeContent(comment));	
					}

				}
		       
				break;
			}
			case R.id.tv_send_bg: {
				resetInput();
				break;
			}
		}
	}

	@Override
	public void onKeyboardToggled() {
		showSendButton();
	}

	@Override
	public void onKeyboardVisibilityChanged(boolean keyboardShown, int height) {
		if (keyboardShown) {
			showSendButton();
		} else {
			// When the soft keyboard hides because the emoji panel opened, the send mask and
			// target label stay visible.
			if(emojiLayout.getVisibility() != View.VISIBLE){
			hideSendButton();
			hideReplyTarget();
			}
		}
	}

	@Override
	public void onSendPicClicked() {
	}
	
	private SpannableStringBuilder buildReplyHint(String who) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("回复 ");
		int orgLen = ssb.length();
		ssb.append("@" +who);
		int whoLen = ssb.length();
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray4)), 
				0, orgLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray3)), 
				orgLen, whoLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}
	
	@Override
	public void onBackPressed() {
		// While the emoji panel is open, back closes it instead of leaving; typed text is cleared
		// only if a reply target was chosen.
		if (emojiLayout.getVisibility() == View.VISIBLE) {
			emojiKeyboard.hideEmojiPanel();
			hideReplyTarget();
			hideSendButton();
			if (replyTarget != null) {
				replyTarget = null;
				replyInput.setText("");
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onEmojiPicked(String emoji) {
		// A picked emoji is sent at once as the whole reply, with the same module-based choice as
		// the send button.
		if (TextUtils.isEmpty(emoji)) {
        	ToastUtil.showMessage("请输入评论内容");
		}else{
			LoadingDialog.showLoading(this);
			resetInput();
			if (module == 0){
				sendReply(NumberFormatUtils.encodeContent(emoji)); 
			}else{
				sendDynamicReply(NumberFormatUtils.encodeContent(emoji));	
			}
		}
	}
	
	
	/**
	 * In module mode replies always go to the parent replyId and ignore replyTarget; success posts
	 * 126 without a comment object.
	 */
	private void sendDynamicReply(final String comment) {
		
		String uid = AccountManager.getInstance().getUid();
		HashMap<String, String> reqObj = new HashMap<String, String>();	
        reqObj.put("uid", uid);
        reqObj.put("content", comment);
        reqObj.put("module", String.valueOf(module));
        reqObj.put("reply_id", String.valueOf(replyId));
        ApiClient.getInstance().sendRequest(2001, reqObj, new JsonResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
				super.onFailure(statusCode, headers, throwable, json);	
                if (handler != null) handler.obtainMessage(127).sendToTarget();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
				try {
					int error = json.getInt("error");
					if (error == 0) {
						Message msg = handler.obtainMessage(126);
						if (handler != null) msg.sendToTarget();
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(127);
							msg.arg1 = error;
							msg.sendToTarget();
						}
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) handler.obtainMessage(127).sendToTarget();
				}
			}
        });
	}

}
