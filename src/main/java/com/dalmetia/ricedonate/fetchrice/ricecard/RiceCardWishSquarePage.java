/*
 * Shows a paged list of wishes, optionally filtered by a topic tag, and lets the user like or
 * unlike them and open the author's page. Network callbacks from ApiClient never touch views; they
 * post numbered messages to WishHandler, which updates the wishes list, the adapter and the footer
 * on the main thread. onCreate must create the handler before initViews, because the adapter
 * receives it there and posts taps back as message 18. Paging is keyed on the id of the last
 * loaded wish, and the loading, endReached and footer state flags gate the scroll-triggered
 * next-page load.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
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
import org.json.JSONObject;

public class RiceCardWishSquarePage extends MBaseActivity implements View.OnClickListener {
	/**
	 * Holds the page weakly and drops every message once the page is gone; since onCreate creates
	 * it on the main thread, all cases below run there and can touch views.
	 */
	private class WishHandler extends Handler {
		private WeakReference<RiceCardWishSquarePage> pageRef;

		WishHandler(RiceCardWishSquarePage page) {
			this.pageRef = new WeakReference<RiceCardWishSquarePage>(page);
		}

		@Override
		public void handleMessage(Message msg) {
			RiceCardWishSquarePage page = this.pageRef.get();
			if(page != null){
				switch (msg.what) {
				// A page arrived: append it, refresh the adapter, and treat a short page as the
				// end. With limit 10, a tag holding 23 wishes comes back as 10, 10, then 3, and
				// the 3 sets endReached so scrolling stops asking.
				case 3:
					hasLoaded = true;
					LoadingDialog.dismissLoading();
					hideLoading();
					List<WishBean> wishes = (List<WishBean>) msg.obj;
					RiceCardWishSquarePage.this.wishes.addAll(wishes);
					
					adapter.setWishes(RiceCardWishSquarePage.this.wishes);
					
					if (wishes.size() < 10) {
						endReached = true;
						footer.hideFinish();
					}
					break;
				// A page failed; the footer switches to its error state, whose retry text leads
				// back to loadNextPage through onClick.
				case 4:
					hideLoading();
					footer.showDefaultError();
					if (!hasLoaded) {
						ToastUtil.showMessage("亲，是不是没网了？");
					} else {
						ToastUtil.showMessage("亲，是不是没网了？");
					}
					break;
				// Profile fetched by openUserPage; the object is stored in DataCache and only its
				// key travels in the Intent.
				case 14:
					LoadingDialog.dismissLoading();
					if(msg.obj != null && msg.obj instanceof UserProfile){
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
				// arg1 is the wish id and arg2 is 1 to like or 0 to unlike. Only the first wish
				// with that id changes, the count is clamped so unliking at 0 stays 0, and the
				// same state is copied into ProgramState's wish list when that list exists.
				case 16:
					LoadingDialog.dismissLoading();
					for(WishBean bean : RiceCardWishSquarePage.this.wishes){
						if(bean.id == msg.arg1){
							if(msg.arg2 == 0){
								bean.hasFavored = false;
								bean.likeNum--;
								if(bean.likeNum < 0){
									bean.likeNum = 0;
								}
							}else{
								bean.hasFavored = true;
								bean.likeNum++;
							}
							adapter.setWishes(RiceCardWishSquarePage.this.wishes);
							
							List<WishBean> geupWishes = ProgramState.getWishes();
							if(geupWishes != null){
								for (WishBean wishBean : geupWishes) {
									if(wishBean.id == bean.id){
										wishBean.hasFavored = bean.hasFavored;
										wishBean.likeNum = bean.likeNum;
									}
								}
							}
							
							break;
						}
					}
					
					break;
				case 17:
					LoadingDialog.dismissLoading();
					if(msg.arg2 == 0){
						Toast.makeText(page,"取消失败",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(page,"点赞失败",Toast.LENGTH_SHORT).show();
					}
					break;
				// arg1 is a position in the adapter's items and arg2 is 1 for a tap on the author,
				// anything else for the like button. The like is applied at once through message
				// 16, before toggleFavor sends the request, so the count changes without waiting
				// for the server.
				case 18: // From adapter.
					List<Object> list = adapter.getItems();
					if(msg.arg1>=0 && msg.arg1<list.size()){
						if(list.get(msg.arg1) instanceof WishBean){
							WishBean wishBean = (WishBean) list.get(msg.arg1);
							if(msg.arg2 == 1){
								if(wishBean.userType == 22){ // open institution.
									InstitutionNavigator.getInstance().openRequest(page, wishBean.uid+"");
								}else{ // open common user.
									openUserPage(wishBean.uid);
								}
							}else{
								if(wishBean.hasFavored){ // 取消点赞
									Message message = handler.obtainMessage(16);
									if (handler != null) {
										message.arg1 = wishBean.id;
										message.arg2 = 0;
										message.sendToTarget();
									}
									toggleFavor(wishBean.id,true);
								}else{ // 点赞
									Message message = handler.obtainMessage(16);
									if (handler != null) {
										message.arg1 = wishBean.id;
										message.arg2 = 1;
										message.sendToTarget();
									}
									toggleFavor(wishBean.id,false);
								}
							}
						}
					}
					
					break;
				// Opens another instance of this page, filtered by the tag carried in obj.
				case 28: // Open new page.
					Intent intent = new Intent(page,RiceCardWishSquarePage.class);
					intent.putExtra("topic_tag", (String)msg.obj);
					page.startActivity(intent);
					break;
				default:
					break;
				}
			}
		}
	}

	private Handler handler = null;
	private String topicTag = ""; // 话题
	private ListView listView;
	private WishListAdapter adapter;
	/**
	 * Every loaded wish in display order; the adapter shows it and loadWishes reads its last id as
	 * the paging cursor.
	 */
	private List<WishBean> wishes = new ArrayList<WishBean>();
	private StateViewController footer;

	/**
	 * Set in onCreate and cleared on the first onResume, which is the only resume that shows the
	 * loading footer.
	 */
	private boolean firstLoad = true;
	private boolean hasLoaded = false;
	/**
	 * Set when a page holds fewer than 10 wishes; reload clears it.
	 */
	private boolean endReached = false;
	/**
	 * True while a page request is in flight, so the scroll listener won't start a second one.
	 */
	private boolean loading = false;

	/**
	 * Sends the like (1606) or unlike (1607) request for a wish; the callbacks only call super, so
	 * the list keeps the state already set by message 16 whatever the server answers.
	 */
	private void toggleFavor(int wishId, boolean cancel) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", AccountManager.getInstance().getUid());
		param.put("getup_wish_id", String.valueOf(wishId));
		int reqType = cancel ? 1607
				: 1606;

		ApiClient.getInstance().sendRequest(reqType, param,
				new JsonResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,	errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
					}
				});

	}

	// Responses are ignored unless they belong to the latest, not cancelled request.
	private long requestToken;
	/**
	 * Shows a cancelable loading dialog and fetches the author's profile with request 316, posting
	 * 14 with a UserProfile or 15 on any failure.
	 */
	private void openUserPage(final String uid){
		LoadingDialog.showLoading(RiceCardWishSquarePage.this,new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				requestToken = 0;
			}
		});
		// Each call takes a fresh token and its callbacks keep a copy; a reply to the call started
		// at time 1000 is dropped once cancelling has set the token to 0 or a newer call has set
		// it to 1500.
		requestToken = System.currentTimeMillis();
		final long requestTime = requestToken;
		HashMap<String,String> map = new HashMap<>();
		map.put("uid", uid);
		map.put("my_uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(316,map,new JsonResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] header,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, header, throwable, errorResponse);
				if(requestTime == requestToken){
					if (handler != null) {
						handler.obtainMessage(15).sendToTarget();
					}
					Log.i("duanchao","Track 333333 Fail");
				}
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(requestTime == requestToken){
					try {
						// A reply with a nonzero error field is handled the same as a network
						// failure.
						int errno = response.getInt("error");
						if(errno == 0){
							JSONObject data = response.getJSONObject("data");
							Message message = handler.obtainMessage(14);
							message.obj = UserProfile.parse(data);
							Log.i("duanchao", "Track Share Success data:" + response);
							if (handler != null) {
									message.sendToTarget();
			                            }
								}else{
				                        if (handler != null) {
										handler.obtainMessage(15).sendToTarget();
				                        }
								Log.i("duanchao","Track 11111 Fail");
			                    	}
						} catch (Exception e) {
			                    if (handler != null) {
								handler.obtainMessage(15).sendToTarget();
		                        }
								DebugLog.logError(e.getMessage());
								Log.i("duanchao","Track 22222 Fail");
		                    }															}
				}
		});
	}
	

	private void initViews() {
		Button back = (Button) findViewById(R.id.btn_back);
		TextView title = (TextView) findViewById(R.id.title);
		// Falls back to the default title when no tag was passed in the Intent.
		if(topicTag.equals("")){
			title.setText("心愿树");
		}else{
			title.setText(topicTag);
		}
		back.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lv_list);
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		// A blank header of 7 dp spaces the first item from the top of the list.
		View headerView = new View(this);
		headerView.setMinimumHeight(DensityUtil.dp2px(7.0F));

		View footerView = getLayoutInflater().inflate(R.layout.common_footer,
				null);
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);

		// The footer controller shows loading, error and finished states below the list and starts
		// hidden.
		footer = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error)
		.setOnClickListener(this);
		footer.hide();

		adapter = new WishListAdapter(this);
		adapter.setShowUser(true);
		adapter.setWishes(wishes);
		// The adapter posts taps back as message 18, so the handler must already exist here.
		adapter.setHandler(handler);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE) {
					return;
				}

				// The footer is counted in getCount, so the last visible position equals count - 1
				// only when the footer is on screen. The footer must be in NORMAL state, so an
				// error footer waits for its retry click instead.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)
						&& !endReached
						&& !loading
						&& footer
						.getState() == StateViewController.State.NORMAL) {
					listView.setSelection(view.getCount() - 1);
					loadNextPage();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Resets paging flags and loads a page; wishes is not cleared, so this starts from the top
	 * only when the list is empty, as in onCreate.
	 */
	private void reload() {
		hasLoaded = false;
		endReached = false;
		loading = true;
		loadNextPage();
	}
	
	private void loadWishes() {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", AccountManager.getInstance().getUid());
		param.put("limit", String.valueOf(10));
		// last_getup_wish_id is the cursor: 0 asks for the first page, otherwise the id of the
		// last wish shown is sent.
		if(wishes == null || wishes.size() == 0){
			param.put("last_getup_wish_id",0+"");
		}else{
			param.put("last_getup_wish_id",wishes.get(wishes.size()-1).id+"");
		}
		param.put("tag", this.topicTag);

		// Request 1605 lists wishes; if any item fails to parse, the whole page is reported as
		// failure 4.
		ApiClient.getInstance().sendRequest(1605, param, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					handler.obtainMessage(4).sendToTarget();
				}
				Log.i("duanchao","Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if(error == 0){
						Message msg = handler.obtainMessage(3);
						msg.obj = WishBean.parseBeans(response.getJSONArray("data"));
						Log.i("duanchao", "Track Share Success data:" + response);
						if (handler != null) {
							msg.sendToTarget();
						}
					}else{
						if (handler != null) {
							Message msg = handler.obtainMessage(4);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("duanchao","Track 11111 Fail");	
					}
				} catch (Exception e) {
					if (handler != null) {
						handler.obtainMessage(4).sendToTarget();
					}
					DebugLog.logError(e.getMessage());
					Log.i("duanchao","Track 22222 Fail");
				}														
			}
		});
	}

	private void loadNextPage() {
		loading = true;
		footer.show();
		footer.showDefaultLoading(RiceCardWishSquarePage.this);
		loadWishes();
	}

	private void hideLoading() {
		loading = false;
		footer.hideFinish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Retry loads the same page again, because the cursor still points at the last wish that
		// did load.
		case R.id.tv_click_try_again_error:
			footer.showDefaultLoading(this);
			loadNextPage();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ricecard_square_activity);
		firstLoad = true;
		handler = new WishHandler(this);
		
		Intent intent = getIntent();
		if(intent.hasExtra("topic_tag")){
			topicTag = intent.getStringExtra("topic_tag");
		}

		initViews();
		
		reload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LoadingDialog.dismissLoading();
		if (adapter != null) {
			adapter.clearHandler();
		}
		HandlerUtils.removeAllMessages(this.handler);
		handler = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (firstLoad) {
			firstLoad = false;
			footer.showDefaultLoading(this);
		}
	}
}
