/*
 * Shows a paged list of discussion comments for a single target (a banner, a dynamic, a chosen
 * list or a project), picked from Intent extras. It lets the user reply through an emoji keyboard
 * input bar and opens a commenter's profile on avatar taps. Network callbacks never touch views:
 * they post Message codes to CommentHandler, which runs on the UI thread and updates comments,
 * hotComments, the footer state and the adapter. initRequestParams must run after the ids are read
 * and before any request, since it fills the target key, id and API indices. Outdated page
 * responses are dropped by comparing their request time with lastLoadTime, and profile responses
 * by comparing their token with userRequestToken.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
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
 * 功能：项目详情页中的讨论界面，包含基本列表，下拉刷新和下拉加载更多
 */

public class CommentPage2 extends MBaseFragmentActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		EmojiListenerHost.EmojiListener, EmojiKeyboardLayout.EmojiKeyboardListener {
	//swipeLayout作为列表的主容器
	private MSwipeRefreshLayout swipeLayout;
	private ListView listView;
	private CommentAdapter adapter;

	/**
	 * Server "count" from the most recent successful page, shown in the title; it keeps its old
	 * value when a response lacks the field.
	 */
	private int totalCount = 0;
	/**
	 * Set when a page returns fewer than 10 items; the scroll listener stops paging while it is
	 * true, and onRefresh clears it.
	 */
	private boolean noMoreData = false;
	/**
	 * True from startLoading until hideLoading; while set, the scroll listener will not start
	 * another page request.
	 */
	private boolean loading = false; // 是否正在刷新
	private boolean firstResume = true;
	private boolean enabled = true;
	/**
	 * Created in onCreate and set to null in onDestroy; every network callback checks it before
	 * posting, so late responses are dropped after destruction.
	 */
	private Handler handler = null;

	/**
	 * Time of the latest requestComments call; a non-reset response whose own request time differs
	 * from it is ignored.
	 */
	private long lastLoadTime;

	/**
	 * The list handed to the adapter; it may begin with up to three hotComments entries, followed
	 * by the paged items.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	//仅作为精选讨论的三条显示用
	private List<Comment> hotComments = new ArrayList<Comment>();

	private StateViewController loadingFooter;
	private View footerView;

	private RelativeLayout emojiContainer;
	private EmojiKeyboardLayout emojiKeyboard;
	private EditText commentInput;
	private View sendBackground;
	private TextView replyWhoText;

	/**
	 * targetIdKey, targetId and the two API indices below are all set by initRequestParams from
	 * whichever id onCreate read.
	 */
	private int targetId = 0;
	private String targetIdKey = "";
	private int bannerId;
	private int dynamicId;
	private int projectId;
	private int chosenId;
	private int listApiType = 0;
	private int replyApiType = 0;
	private View[] itemViews = new View[5];
	/**
	 * Chooses the target in priority order banner, dynamic, chosen, project. For example,
	 * chosen_id 42 gives key project_id, targetId 42, list index 10 and reply index 8. Chosen and
	 * plain project modes both send the project_id key and differ only in the list index.
	 */
	private void initRequestParams() {
		if (bannerId != 0) {
			targetIdKey = "banner_id";
			targetId = bannerId;
			listApiType = 1003;
			replyApiType = 1004;
		} else if(dynamicId != 0)
		{
			targetIdKey = "dynamic_id";
			targetId = dynamicId;
			listApiType = 1006;
			replyApiType = 1007;
		} else {
			//精选讨论
			if(chosenId != 0)
			{
				targetIdKey = "project_id";
				targetId = chosenId;
				listApiType = 10;
            	replyApiType = 8;
			}
			//普通讨论
			else{
				targetIdKey = "project_id";
				targetId = projectId;
				listApiType = 7;
            	replyApiType = 8;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_list_page2);
		firstResume = true;

		Intent intent = getIntent();
		// Only the first extra found in this chain is read, so an intent carrying both banner_id
		// and project_id is treated as a banner.
		if (intent.hasExtra("banner_id") ) {
			bannerId = intent.getIntExtra("banner_id", 0);
		} else if(intent.hasExtra("dynamic_id") ){
			dynamicId = intent.getIntExtra("dynamic_id", 0);
		} else if(intent.hasExtra("chosen_id") ){
			chosenId = intent.getIntExtra("chosen_id", 0);
		} else {
			projectId = intent.getIntExtra("project_id", 0);
		}
		
		// This also rejects an extra that is present but holds 0, because every id then stays 0.
		if (projectId == 0 &&bannerId == 0 &&  dynamicId ==0 && chosenId ==0) {
			ToastUtil.showMessage("抱歉，详情数据获取失败");
			finish();
		} else {
			// The handler must exist before initViews, because initViews passes it to the adapter
			// through setHandler.
			handler = new CommentPage2.CommentHandler(this);
			comments.clear();
			initViews();
			noMoreData = false;
			loading = true;
			initRequestParams();
			// Featured comments are fetched only in plain project mode; banner, dynamic and chosen
			// pages skip them.
			if(projectId !=0)
			{
				loadHotComments();
			}
			// comments is empty here, so no start_comment_id is sent and the first page is
			// requested.
			startLoading(false);
			new EmojiListenerHost(this).setListener(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Clearing the handler makes pending network callbacks skip posting, since each one
			// checks handler for null.
			adapter.clearHandler();
		}
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		LoadingDialog.dismissLoading();
	}

	@Override
	public void onRefresh() {
		if (loading) {
			lastLoadTime = 0;
			loadingFooter.showDefaultLoading(mContext);
		}
		noMoreData = false;
		startLoading(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (firstResume) {
			loadingFooter.showDefaultLoading(mContext);
			firstResume = false;
		}
	}

	/**
	 * Dispatches on msg.what and handles a message only while the weakly referenced activity is
	 * still reachable.
	 */
	private class CommentHandler extends Handler {
		private WeakReference<CommentPage2> activity = null;

		CommentHandler(CommentPage2 activity) {
			this.activity = new WeakReference<CommentPage2>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void  handleMessage(Message msg) {
			CommentPage2 mainActivity = activity.get();
			if (mainActivity != null) {
				switch (msg.what) {
				
					//评论列表加载成功数据处理
					case 3: {
						hideLoading();
						
						List<Comment> list = (List<Comment>) msg.obj;
						// A short page marks the end: for example, 7 items, below the limit of 10,
						// sets noMoreData and switches the footer to its finished state.
						if (list.size() < 10) {
							noMoreData = true;
							loadingFooter.hideFinish();
						}
						if (msg.arg1 == 1) {
							comments.clear();
						}

						//如果当前没有评论，但是有精选评论，显示精选评论
						if(comments.size() == 0 && hotComments.size() != 0)
						{
							comments.addAll(hotComments);
						}
						comments.addAll(list);
						if (comments.size() == 0) {
							loadingFooter.showNoData("留下第一句话吧",
									R.drawable.no_comment, true);
						}
						if(chosenId != 0)
						{
							((TextView) findViewById(R.id.title)).setText((totalCount) + " 条" +"精选讨论");
						}else{
							((TextView) findViewById(R.id.title)).setText((totalCount) + " 条讨论");
						}
						
						adapter.setComments(comments);
						adapter.notifyDataSetChanged();
						break;
					}
					// Page load failed: an empty list shows the error footer with its retry
					// button; otherwise the footer is removed and re-added 500 ms later.
					case 4: {
						hideLoading();
						
						ToastUtil.showMessage("网络连接失败，请检查网络");
						if (comments.size() == 0) {
							loadingFooter.showDefaultError();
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
					}

					//精选讨论
					case 146: {
						if(msg.arg1 !=0)
						{
							hotComments = (List<Comment>) msg.obj;
							//默认展示三条，之后需要展示阅读全部
							if(0 != hotComments.size())
							{
								// Trims the list to its first three entries: with 10 items, i runs
								// from 10 down to 4, removing indices 9 through 3.
								for(int i = hotComments.size(); i> 3; i--)
								{
									hotComments.remove(i-1);
								}
								// Flags the first entry as the section head and the last as the
								// section foot, carrying the full count for display.
								hotComments.get(0).showChosenHead = true;
								hotComments.get(hotComments.size() - 1).showChosenFoot = true;
								hotComments.get(hotComments.size() - 1).chosenTotal = msg.arg1;
							}
							// The page and featured requests can return in either order: if the
							// page is already shown, the featured entries are prepended here;
							// otherwise case 3 adds them.
							if(comments.size() != 0)
							{
								comments.addAll(0, hotComments);
								adapter.setComments(comments);
								adapter.notifyDataSetChanged();
							}
							
						}
						
						
						break;
					}
					
					//点击头像需求，获取用户信息成功
					case 14:
						// Profile fetched: the profile goes into DataCache, and only the returned
						// key travels in the Intent.
						LoadingDialog.dismissLoading();
						if (msg.obj != null && msg.obj instanceof UserProfile) {
							final UserProfile user = (UserProfile)msg.obj;
							Intent intent = new Intent(
									mainActivity, UserMainActivity.class);
							intent.putExtra("intent_key_datacache_id",DataCache.getInstance().put(msg.obj));
							
							if (user.oneself)
							{
								intent.putExtra("is_myself", true);
								ProgramState.mainPagePanel = user;
							}
							startActivity(intent);
							mainActivity.overridePendingTransition(
									R.anim.slide_in_right, R.anim.slide_out_left);
						}
						break;
					case 15: //获取用户信息失败
						LoadingDialog.dismissLoading();
						
						ToastUtil.showMessage("用户数据获取错误");
						break;
					//评论、回复回调
					case 126: {
						LoadingDialog.dismissLoading();
						commentInput.setText("");
						ToastUtil.showToast("发送成功", true);
						replyTarget = null;
						break;
					}
					case 127: {
						LoadingDialog.dismissLoading();
						// arg1 holds the server error code; transport or parse failures arrive
						// with 0 and fall through to the network message.
						int errorCode = msg.arg1;
						if (errorCode == 5004) {
							ToastUtil.showMessage("需要注册或登录");
						} else if (errorCode == 5005) {
							ToastUtil.showMessage("评论内容不能为空");
						} else if (errorCode == 15011) {
							ToastUtil.showMessage("由于对方的设置，你不能回复他");
						} else {
							ToastUtil.showMessage("网络连接失败，请检查网络");
						}
						break;
					}

					//精选讨论阅读全部
					case 100005: {
						Intent intent = new Intent(mainActivity,
								CommentPage2.class);
						intent.putExtra("chosen_id", projectId);
						startActivity(intent);
						break;
					}

					//回复
					case 100002:
						replyToComment(msg.arg1);
						break;
					// arg1 is the position, obj is the Comment, and arg2 equal to 1 selects the
					// replied-to user instead of the author.
					case 100003: // 点头像
						int p = msg.arg1;
						Comment item = (Comment) msg.obj;
						if (p >= 0 && p < comments.size()) {
							String targetUid;
							int targetType;
							if (msg.arg2 == 1) { // 点的回复人头像
								targetUid = item.replyUserUid;
								targetType = item.replyUserType;
							} else {
								targetUid = item.uid;
								targetType = item.userType;
							}

							if (!TextUtils.isEmpty(targetUid)) {
								// Users of type 22 go through InstitutionNavigator; all others
								// trigger a profile request.
								if (targetType == 22) {
									InstitutionNavigator.getInstance().openRequest(mainActivity, targetUid);
								} else {
									requestUserInfo(targetUid);
								}
							}
						}
						break;
					// Passes the same target key and id, so the reply screen queries the same
					// target as this list.
					case 100004: // 查看其他回复
						int pos = msg.arg1;
						Intent intent = new Intent(mainActivity, CommentReplyActivity.class);
						intent.putExtra(targetIdKey, targetId);
						intent.putExtra("reply_id", comments.get(pos).id);
						startActivity(intent);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Start time of the latest profile request; cancelling the loading dialog sets it to 0, so a
	 * response arriving later is ignored.
	 */
	private long userRequestToken;
	private void requestUserInfo(String uid) {
		LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				userRequestToken = 0;
			}
		});
		userRequestToken = System.currentTimeMillis();
		final long token = userRequestToken;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		// my_uid is sent only for a logged-in user.
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("my_uid", AccountManager.getInstance().getUid());
		}
		ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int index, Header[] headers, Throwable error, JSONObject data) {
				super.onFailure(index, headers, error, data);
				if (token == userRequestToken) {
					if (handler != null) {
						handler.obtainMessage(15).sendToTarget();
					}
					Log.i("tracker", "Track 333333 Fail");
				}
			}
			
			@Override
			public void onSuccess(int index, Header[] headers, JSONObject result) {
				super.onSuccess(index, headers, result);

				if (token == userRequestToken) {
					try {
						int error = result.getInt("error");
						
						if (error == 0) {
							JSONObject data = result.getJSONObject("data");
							Message msg = handler.obtainMessage(14);
							msg.obj = UserProfile.parse(data);
							Log.i("tracker", "Track Share Success data:"+ result);
							if (handler != null) {
								msg.sendToTarget();
							}
						} else {
							if (handler != null) {
								handler.obtainMessage(15).sendToTarget();
							}
							Log.i("tracker", "Track 11111 Fail");
						}
					} catch (Exception e) {
						if (handler != null) {
							handler.obtainMessage(15).sendToTarget();
						}
						Log.i("tracker", "Track 22222 Fail");
					}
				}
				
			}
			
		});	
	}

	/**
	 * 请求一个page的数据 reset true 从第一个重新请求
	 * 
	 * */
	private void startLoading(final boolean reset) {
		loading = true;
		loadingFooter.show();
		loadingFooter.showDefaultLoading(mContext);
		if (!reset) {
			loadingFooter.showDefaultLoading(mContext);
		}

		requestComments(reset);
	}

	/**
	 * 发送网络请求
	 * 
	 * @param reset
	 *            true 请求第一页 false 请求下一页
	 */
	private void requestComments(final boolean reset) {
		// One assignment records the request time both locally and in lastLoadTime, so the
		// callbacks can tell whether a newer request has replaced this one.
		final long requestTime = lastLoadTime = System.currentTimeMillis();
		HashMap<String, String> params = new HashMap<String, String>();
		// Cursor paging: the id of the last loaded row is sent. For example, if the last row has
		// id 5123, the server is asked for comments after start_comment_id=5123.
		if (!reset && comments.size() != 0) {
			params.put("start_comment_id", comments.get(comments.size() -1).id+"");
		}
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("limit", String.valueOf(10));
		params.put(targetIdKey, targetId + "");
		params.put("proto_ver", "2");
		
		ApiClient.getInstance().sendRequest(listApiType, params, new JsonResponseHandler() {
			
			@Override
			public void onFailure(int index, Header[] headers, Throwable error, JSONObject data) {
				super.onFailure(index, headers, error, data);
				// Reset responses are always delivered; a next-page response is delivered only if
				// no later request has started.
				if (reset || requestTime == lastLoadTime) {
					Log.i("tracker", "Track 33333 Fail");
					if (handler != null) {
						handler.obtainMessage(4).sendToTarget();
					}
				}
			}
			
			@Override
			public void onSuccess(int index, Header[] headers, JSONObject result) {
				super.onSuccess(index, headers, result);
				if (reset || requestTime == lastLoadTime) {
					try {
						int error = result.getInt("error");
						if (error == 0) {
							JSONObject data = result.getJSONObject("data");
							totalCount = data.optInt("count", totalCount);
							JSONArray array = data.getJSONArray("rs");
							if (handler != null) {
								Message msg = handler.obtainMessage(3);
								msg.obj = Comment.fromJsonArray(array);
								if (reset) {
									msg.arg1 = 1;
								}
								msg.sendToTarget();
							}
							Log.i("tracker", "Track Share Success data:"+ result);
						} else {
							Log.i("tracker", "Track 11111 Fail");
							if (handler != null) {
								handler.obtainMessage(4).sendToTarget();
							}
						}
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						Log.i("tracker", "Track 22222 Fail");
						if (handler != null) {
							handler.obtainMessage(4).sendToTarget();
						}
					}
				}
			}
		});
	}

	/**
	 * Positions outside the list are ignored. Otherwise it shows "reply to" the chosen author,
	 * focuses the input, and stores replyTarget so sendComment adds the reply fields.
	 */
	private void replyToComment(int position) {
		if (position >= 0 && position < comments.size()) {
			Comment comment = comments.get(position);
			replyWhoText.setText(buildReplyPrefix(comment.nickname));
			showReplyWho();
			commentInput.requestFocus();
			showKeyboard();
			replyTarget = comment;
		}
	}

	
	//精选讨论在列表中的数据
	private void loadHotComments() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("limit", String.valueOf(10));
		params.put("project_id", projectId + "");
		params.put("proto_ver", "2");
		ApiClient.getInstance().sendRequest(10, params,
		new JsonResponseHandler() {
			@Override
			public void onFailure(int index, Header[] headers, Throwable error, JSONObject data) {
				super.onFailure(index, headers, error, data);
				Log.i("tracker", "Track 33333 Fail");
				if (handler != null) {
					handler.obtainMessage(147).sendToTarget();
				}
			}

			@Override
			public void onSuccess(int index, Header[] headers,	JSONObject result) {
				super.onSuccess(index, headers, result);
				try {
					int error = result.getInt("error");
					if (error == 0) {
						JSONObject data = result.getJSONObject("data");
						JSONArray array = data.getJSONArray("rs");
						if (handler != null) {
							Message msg = handler.obtainMessage(146);
							msg.obj = Comment.fromJsonArray(array);
							msg.arg1 = data.optInt("count", 0);
							msg.sendToTarget();
						}
						Log.i("tracker", "Track Share Success data:"+ result);
					} else {
						Log.i("tracker", "Track 11111 Fail");
						if (handler != null) {
							handler.obtainMessage(147).sendToTarget();
						}
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					Log.i("tracker", "Track 22222 Fail");
					if (handler != null) {
						handler.obtainMessage(147).sendToTarget();
					}
				}
			}
		});
	}
	
	
	/**
	 * Ends the loading state and stops the swipe spinner; case 3 may then switch the footer to its
	 * finished or no-data state.
	 */
	private void hideLoading() {
		loading = false;		
		swipeLayout.setRefreshing(false);
		loadingFooter.showDefaultLoading(mContext);
	}

	private SpannableStringBuilder buildReplyPrefix(String replyWho) {
		SpannableStringBuilder span = new SpannableStringBuilder();
		span.append("回复 ");
		int prefixEnd = span.length();
		span.append("@" + replyWho);
		int whoEnd = span.length();

		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray4)),
					 0, prefixEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray3)),
					 prefixEnd, whoEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	private void initViews() {
		swipeLayout = (MSwipeRefreshLayout) findViewById(R.id.swipe_layout);
		swipeLayout.setOnRefreshListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("0 条讨论");

		if (bannerId != 0) {
			((TextView) findViewById(R.id.title)).setText("讨论");
		}
		
		if(dynamicId != 0)
		{
			((TextView) findViewById(R.id.title)).setText("讨论");
		}
		
		emojiKeyboard = (EmojiKeyboardLayout) findViewById(R.id.emoji_keyboard_comment_page);
		emojiKeyboard.setEmojiListener(this);
		commentInput = (EditText) emojiKeyboard.findViewById(R.id.edit_input);
		replyWhoText = (TextView) findViewById(R.id.tv_reply_who);

		sendBackground = findViewById(R.id.tv_send_bg);
		sendBackground.setOnClickListener(this);

		// The footer is added before setAdapter, which older ListView versions require.
		footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		listView.addFooterView(footerView);

		// Retrying from the error footer triggers a reset load through onClick.
		loadingFooter = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		adapter = new CommentAdapter(this);

		adapter.setComments(comments);
		adapter.setHandler(handler);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer row, so with 10 comments the count is 11; a last
				// visible position of 10 while idle, not loading, not exhausted and with a NORMAL
				// footer starts the next page.
				if ((scrollState == SCROLL_STATE_IDLE)
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& !noMoreData
						&& !loading
						&& loadingFooter.getState() == StateViewController.State.NORMAL) {
					listView.setSelection(view.getCount() - 1);
					startLoading(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});


		emojiContainer = (RelativeLayout) emojiKeyboard.findViewById(R.id.rl_emoji);
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(commentInput, 0);
	}

	/**
	 * Returns the input bar to idle: emoji panel closed, send button and reply label hidden.
	 */
	private void resetInputBar() {
		emojiKeyboard.hideEmojiPanel();
		hideSendButton();
		hideReplyWho();
	}

	private void showSendButton() {
		sendBackground.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(400);
		sendBackground.startAnimation(animation);
	}

	/**
	 * Fades the send button out over 400 ms and leaves it GONE.
	 */
	private void hideSendButton() {
		sendBackground.setVisibility(View.GONE);
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(400);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				sendBackground.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		sendBackground.startAnimation(animation);
	}

	private void showReplyWho() {
		replyWhoText.setVisibility(View.VISIBLE);
	}

	private void hideReplyWho() {
		replyWhoText.setVisibility(View.GONE);
	}

	/**
	 * The comment being replied to, or null for a top-level comment. It is cleared on a successful
	 * send or by the back key, so after a failed send the next attempt still replies to it.
	 */
	private Comment replyTarget;

	@Override
	public void onEmojiPicked(String content) {
		if (TextUtils.isEmpty(content)) {
			ToastUtil.showMessage("请输入评论内容");
		} else {
			LoadingDialog.showLoading(this);
			resetInputBar();
			sendComment(NumberFormatUtils.encodeContent(content));
		}
	}

	//评论发送操作
	private void sendComment(String content) {
		String uid = AccountManager.getInstance().getUid();

		HashMap<String, String> params = new HashMap<String, String>();
		// When replyTarget is set, reply_id and reply_uid are added, and the reply index chosen in
		// initRequestParams is used either way.
		params.put("" + targetIdKey, targetId + "");
		params.put("uid", uid);
		params.put("content", content);
		if (replyTarget != null) {
			params.put("reply_id", replyTarget.id + "");
			params.put("reply_uid", replyTarget.uid);
		}
		ApiClient.getInstance().sendRequest(replyApiType, params,new JsonResponseHandler() {
			@Override
			public void onFailure(int index, Header[] headers, Throwable error, JSONObject data) {
				super.onFailure(index, headers, error, data);
				if (handler != null) {
					handler.obtainMessage(127).sendToTarget();
				}
				Log.i("tracker", "Track 333333 Fail");
			}
			
			@Override
			public void onSuccess(int index, Header[] headers, JSONObject result) {
				super.onSuccess(index, headers, result);
				
				try {
					int error = result.getInt("error");
					if (error == 0) {
						JSONObject data = result.getJSONObject("data");
						Message msg = handler.obtainMessage(126);
						msg.obj = Comment.fromJson(data);
						Log.i("tracker", "Track Share Success data:"+ result);
						if (handler != null) {
							msg.sendToTarget();
						}
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(127);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("tracker", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) {
						handler.obtainMessage(127).sendToTarget();
					}
					Log.i("tracker", "Track 22222 Fail");
				}				
			}		
			
		});
	}

	@Override
	public void onKeyboardVisibilityChanged(boolean visible, int height) {
		if (visible) {
			showSendButton();
		} else {
			if (emojiContainer.getVisibility() != View.VISIBLE) {
				hideSendButton();
				hideReplyWho();
			}
		}
	}

	@Override
	public void onKeyboardToggled() {
		showSendButton();
	}

	@Override
	public void onSendPicClicked() {
	}

	@Override
	public void onBackPressed() {
		if (emojiContainer.getVisibility() == View.VISIBLE) {
			emojiKeyboard.hideEmojiPanel();
			hideReplyWho();
			hideSendButton();
			if (replyTarget != null) {
				replyTarget = null;
				commentInput.setText("");
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				resetInputBar();
				finish();
				break;
			case R.id.tv_send_bg:
				resetInputBar();
				break;
			case R.id.tv_click_try_again_error: {
				loadingFooter.showDefaultLoading(mContext);
				startLoading(true);
				break;
			}
			case R.id.ll_comment_read_all: {
				Intent intent = new Intent(CommentPage2.this,
						CommentPage2.class);
				intent.putExtra("chosen_id", projectId);
				startActivity(intent);
				break;
			}
			default:
				break;
		}
	}

}
