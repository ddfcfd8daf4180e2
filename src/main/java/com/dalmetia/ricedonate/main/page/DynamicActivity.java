/*
 * Shows a feed of project update messages, with swipe-to-refresh and paging when the user scrolls
 * to the bottom. onCreate loads a saved JSON list from preferences, builds the views and sends a
 * first request. requestMessageList sends a page query and posts the outcome to MessageHandler,
 * which updates the adapters, header and footers on the main thread. Fields such as messages,
 * loading, noMoreData, hasCached and headerAdded carry state between the scroll listener, the
 * handler and the refresh methods. When a saved list is already on screen, a fresh first page is
 * faded in from a second list before it replaces the old one.
 */
package com.dalmetia.ricedonate.main.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.entry.model.ProgramDynamicJumpModel;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.GuideDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.im.chat.ChatFlags;
import com.dalmetia.ricedonate.im.info.page.FavProjectActivity;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.main.adapter.MessageAdapter;
import com.dalmetia.ricedonate.message.entity.DynamicMessage;
import com.dalmetia.ricedonate.message.pullmsg.PullMessage;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.dalmetia.ricedonate.web.ProgramDetailWebPage;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh listener and as the click listener for the bottom bar, the footer
 * retry link and the list header.
 */
public class DynamicActivity extends MBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {			
	/**
	 * Set once a page returns fewer than 20 items. It stops the scroll listener from loading more
	 * until reloadData clears it.
	 */
	private boolean noMoreData = false;
	/**
	 * Guards against overlapping list requests. refreshList sends only when this is false, and
	 * finishRefresh clears it after either a success or a failure.
	 */
	private boolean loading = false;
	private MSwipeRefreshLayout refreshLayout;
	/**
	 * True once a non-empty list has been shown, whether from preferences or a response. It
	 * decides whether a first-page result is faded in or set directly.
	 */
	public boolean hasCached = false;
	/**
	 * Keeps the executing-count header from being added twice. Once set, it also stops
	 * showGuideNew from being called.
	 */
	public boolean headerAdded = false;
	public boolean firstResume = true;
	private View rlContentRoot;
	private ListView listView;
	/**
	 * Second list, used only in animateNewList to fade in a fresh first page over the old one.
	 */
	private ListView listViewNew;
	private MessageAdapter listAdapter;
	private MessageAdapter listAdapterNew;
	private View footerView;
	private View headerView;
	private View animFooter;
	private View tagFooter;
	/**
	 * Created in onCreate. Network callbacks post to it so that every view change runs on the main
	 * thread.
	 */
	private Handler handler = null;			
	private StateViewController footerHelper;
	private TextView moreTv;
	/**
	 * Count taken from the last successful response. When it is 0, the header stays off the list
	 * and scrolling to the top selects position 0 instead of 1.
	 */
	private int executing = 0;
	private String recommandLabel = "";
	private int queryTime = 0;
	/**
	 * Backing list for listView. animateNewList replaces it with the newMessages reference, and
	 * case 3 publishes it to ProgramState.messages.
	 */
	private List<DynamicMessage> messages = new ArrayList<DynamicMessage>();
	private List<DynamicMessage> newMessages = new ArrayList<DynamicMessage>();			

	private View llGuide;
	private boolean guideClicked; 
	/**
	 * Makes sure the short-list guide footer is added at most once for the life of the activity.
	 */
	private boolean footerAdded = false;	
	/**
	 * Created on the main thread in onCreate, so it handles messages there. It reaches the
	 * activity through a WeakReference.
	 */
	private class MessageHandler extends Handler{
		private WeakReference<DynamicActivity> refActivity; 
		
		MessageHandler(DynamicActivity activity){
			refActivity = new WeakReference<DynamicActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Once the reference has been cleared, every message is ignored.
			DynamicActivity theActivity = refActivity.get();
			if(theActivity != null){
		        switch (msg.what) {
	        	// Opens the program detail for the id in arg1. Ids of 0 or below are ignored, and
	        	// any loader exception is only logged.
	        	case 123:
					try{
						int id = msg.arg1;
						if(id > 0){
							ProgramDetailLoader.getInstance().openDetail(theActivity, id);
						}
					}catch (Exception e) {
						DebugLog.logError(e.getMessage());
					}					
					break;
	        	// Opens the author of a message. A userType of 22 goes to the institution page.
	        	// Any other type fetches the user profile first, and the result comes back as
	        	// message 14 or 15. An empty userId does nothing.
	        	case 121:
					DynamicMessage message = (DynamicMessage)msg.obj;
					if(message != null && !message.userId.equals("")){
						if (message.userType == 22) {
							InstitutionNavigator.getInstance().openRequest(theActivity, message.userId);
						}
						else{
							requestUserInfo(message.userId);			
						}
					}
					break;
				// Handles a successful page. obj holds the parsed list, and arg1 is 1 for a first
				// page or 0 for a following page.
				case 3:
					rlContentRoot.setBackgroundColor(Color.parseColor("#ffffff"));
					UnreadManager.getInstance().clearModuleUnread("recent");
					finishRefresh();		
					DynamicMessage.logQuery(executing, recommandLabel, queryTime);
					moreTv.setText(executing + " 个美好的项目正在执行");
					listAdapter.setLabel(recommandLabel);
					listAdapterNew.setLabel(recommandLabel);
					List<DynamicMessage> tmpArray = (List<DynamicMessage>)msg.obj;
					// A page shorter than the limit of 20 sent by requestMessageList marks the
					// end. For example, a page of 7 items turns off further paging and hides the
					// footer.
					if (tmpArray.size() < 20) {
						noMoreData = true;
						footerHelper.hideFinish();
					}		
					if(msg.arg1 == 1){
						// With a list already on screen, the first page goes to listViewNew and is
						// faded in. messages is switched to the new list inside animateNewList.
						if(hasCached){
							newMessages = new ArrayList<DynamicMessage>();			
							newMessages.addAll(tmpArray);
							animateNewList();
						}
						else{
							// With no saved list, the page replaces messages in place and the
							// spacer footer is sized at once.
							messages.clear();
							messages.addAll(tmpArray);
							listAdapter.setMessages(messages);
							listAdapter.notifyDataSetChanged();
							measureFooterViewHeight();																
						}
					}else{
						// A following page is appended. This matches requestMessageList, which
						// used the current size as the start offset.
						messages.addAll(tmpArray);
						listAdapter.setMessages(messages);
						listAdapter.notifyDataSetChanged();
					}																

					// Adds the guide footer only when the list holds one to three items. With 2
					// items it is added; with 4 it is not.
					if(messages.size() > 0 && messages.size() <= 3 && !footerAdded){
						footerAdded = true;
						listView.addFooterView(activity.getLayoutInflater().inflate(R.layout.dynamic_guide_footer, null));
					}
					
					// An empty result puts the footer into its no-data state and hides the spacer
					// text.
					if(messages.size() == 0){
						footerHelper.showNoDataWithLayout("暂无动态", true);
						tagFooter.setVisibility(View.GONE);						
					}
					else{
						hasCached = true;
						DynamicMessage.logDynamics(messages);
						// The header appears only when executing is non-zero. Selecting position 1
						// scrolls it just above the top, so the first message is what shows.
						if(!headerAdded && executing != 0){
							listView.addHeaderView(headerView);
							listView.setSelection(1);
							headerAdded = true;	
						}
					}											
					// Other code can read the current list through ProgramState.messages.
					ProgramState.messages = messages;
					// The first-use guide is skipped once the header is in the list, while the
					// update guide is checked on every page.
					if(!headerAdded)
						showGuideNew();
	        		showGuideUpdate1();
	        			        	
					break;
				// Handles a failed or rejected request. With nothing to show, the footer switches
				// to the error state, whose retry link calls refreshList(true). Otherwise the
				// existing list and header stay.
				case 4:			
					rlContentRoot.setBackgroundColor(activity.getResources().getColor(R.color.white));
					finishRefresh();				
					ToastUtil.showMessage("网络连接失败，请检查网络");
					
					if(messages == null || messages.size() == 0){						
						// Reports a statistics event with the current list size, which is 0
						// whenever this line runs.
						com.baidu.mobstat.StatService.onEvent(theActivity, "project_list_request_exception", "" + messages.size(), 1);
						footerHelper.showDefaultError();
					}else {
						listAdapter.setMessages(messages);
						if(!headerAdded && executing != 0){
							listView.addHeaderView(headerView);
							listView.setSelection(1);
							headerAdded = true;	
						}
						hasCached = true;
						
						// footerView is removed, then added back 500 ms later. Re-adding places it
						// after footers added since, such as animFooter.
						listView.removeFooterView(footerView);				
						handler.postDelayed(new Runnable(){                      					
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
				// Stores the parsed profile in DataCache and passes only the returned key in the
				// intent. profile.oneself is passed along as is_myself.
				case 14: {
					LoadingDialog.dismissLoading();
					if (msg.obj != null && msg.obj instanceof UserProfile) {
						UserProfile profile = (UserProfile)msg.obj;
						Intent intent = new Intent(theActivity, UserMainActivity.class);
						intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
						intent.putExtra("is_myself", profile.oneself);
						startActivity(intent);
					}
					break;
				}
				// A failed profile fetch closes the dialog and shows an error toast.
				case 15:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("用户数据获取错误");
					break;
				// Hides the guide with the shrinking animation, the same as tapping tv_guide_ok.
				case 100:
					hideGuide();
					break;
				// Both cases pass the id in arg1 and the time in arg2 to the matching request
				// method.
				case 24:
					requestDynamicStatus(msg.arg1, msg.arg2);
					break;
				case 25:
					requestDynamicUpdate(msg.arg1, msg.arg2);
					break;
				// After a successful delete, removes the item with the id in arg1 from the main
				// adapter. Case 47 only shows the req_del_err toast.
				case 46:
					LoadingDialog.dismissLoading();
					listAdapter.removeById(msg.arg1);				
					break;
				case 47:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage(R.string.req_del_err);
					break;
				case 23:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage(R.string.req_detail_err);
					break;
				// Opens the web page of a message only when it has a positive id or
				// projectDynamicId, and perform is 2001, 2002 or 2003. The share fields go along
				// as extras.
				case 18:
					try{
						DynamicMessage tmpDy = (DynamicMessage)msg.obj;	
						if(tmpDy != null && (tmpDy.projectDynamicId >= 1 || tmpDy.id >= 1)
								&& (tmpDy.perform == 2001 
									|| tmpDy.perform == 2002
									|| tmpDy.perform == 2003)){
							Intent intent = new Intent(theActivity, BannerWebViewActivity.class);
							intent.putExtra("share_title", tmpDy.share.title);
							intent.putExtra("share_summary", tmpDy.share.summary);
							intent.putExtra("share_img_url", tmpDy.share.imgUrl);
							intent.putExtra("share_url", tmpDy.share.url);
							intent.putExtra("dynamic_id", tmpDy.id);
							intent.putExtra("has_comment", true);
							intent.putExtra("web_url", tmpDy.pageUrl);
							intent.putExtra("forward_module", tmpDy.module);
							// jump_back_name is set only for modules 20, 21, 28 and 29. For any
							// other module the extra is left out.
							if(tmpDy.module == 20){
								intent.putExtra("jump_back_name", "有新进展");
							}else if(tmpDy.module == 21){
								intent.putExtra("jump_back_name", "执行完成");
							}else if(tmpDy.module == 28){
								intent.putExtra("jump_back_name", "执行计划");
							}else if(tmpDy.module == 29){
								intent.putExtra("jump_back_name", "动态");
							}					
							startActivity(intent);
						}
					}catch(Exception ex){
						DebugLog.logError(ex.getMessage());
					}			
					break;
				default:
					break;
		        }
			}
		}
	}
	
	/**
	 * Creates both lists, their adapters and their footers. This must run before refreshList or
	 * the handler runs, since they use the views and the footerHelper built here.
	 */
	private void initViews() {
    	((TextView)findViewById(R.id.title)).setText("动态");
		refreshLayout = (MSwipeRefreshLayout)findViewById(R.id.swipe_layout);
		refreshLayout.setOnRefreshListener(this);

		rlContentRoot = findViewById(R.id.rl_content_root);
		listView = (ListView)findViewById(R.id.lv_list);
		listViewNew = (ListView)findViewById(R.id.lv_list_new);
		footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
		// footerView is added first, so it comes before animFooter. StateViewController switches
		// it between the loading, error, no-data and finished states.
		listView.addFooterView(footerView);
		footerHelper = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		
		listAdapter = new MessageAdapter(this);
		listAdapterNew = new MessageAdapter(this);
		// A list restored in onCreate is shown at once, before the first response arrives.
		if(messages != null && messages.size() != 0){
			listAdapter.setMessages(messages);
		}		
		listView.setAdapter(listAdapter);
		listViewNew.setAdapter(listAdapterNew);
				
		// Loads the next page when scrolling stops on the last row, the end has not been reached,
		// no request is running and the footer is in its normal state. Because of that last
		// condition, the error and no-data states never retry on their own.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {													
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
						&& view.getLastVisiblePosition() == (view.getCount() - 1)
						&& !noMoreData 
						&& !loading
						&& footerHelper.getState() == StateViewController.State.NORMAL) {										
					// getCount includes the header and footers, so this pins the view to the very
					// last row while the page loads.
					listView.setSelection(view.getCount() - 1);			
					refreshList(false);
				}										
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {				
			}
		});
		
		headerView = getLayoutInflater().inflate(R.layout.message_list_header, null);
		moreTv = (TextView)headerView.findViewById(R.id.tv_message_more);
		// Shows the stored executing count until the first response replaces it.
		moreTv.setText(PrefsUtil.getIntDefault("message", "executing") + " 个美好的项目正在执行");	
		headerView.findViewById(R.id.head_root).setOnClickListener(this);
		animFooter = getLayoutInflater().inflate(R.layout.message_list_animation_footer, null);
		tagFooter = animFooter.findViewById(R.id.tv_message_tag_foot);
		// Each list gets its own animation footer view. A view can have only one parent, so
		// keep this in mind when changing the footers.
		listView.addFooterView(animFooter);
		listViewNew.addFooterView(getLayoutInflater().inflate(R.layout.message_list_animation_footer, null));
	}
	
	/**
	 * Tab 3 is drawn as selected and gets no click listener here, so only tabs 1, 2 and 4
	 * navigate. Its red dot is kept hidden.
	 */
	private void initBottomBar(){
		findViewById(R.id.rl_btn_1).setOnClickListener(this);
		findViewById(R.id.rl_btn_2).setOnClickListener(this);
		((ImageView)findViewById(R.id.btn_3)).setImageResource(R.drawable.bottom_bar_message_click);
		((TextView)findViewById(R.id.tv_3)).setTextColor(getResources().getColor(R.color.orange1));
		findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
		findViewById(R.id.rl_btn_4).setOnClickListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		firstResume = true;
		ChatFlags.setFlagOne(true);
		handler = new MessageHandler(this);
		try{
			// Restores the last saved list from preferences. If parsing throws, the error is
			// logged and messages stays the empty list it was initialised with.
			JSONArray array = new JSONArray(PrefsUtil.getString3("message", "dynamic"));
			messages = DynamicMessage.fromJsonArray(array);
			if(messages.size() != 0)
				hasCached = true;
		}catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		initViews();
		listAdapter.setHandler(handler);
		// A first request is always sent, even when a saved list is shown. hasCached then decides
		// how its result is displayed.
		loading = false;
		refreshList(true);
		initBottomBar();
		// Opening from a push clears homeExitPending, so onResume does not open the welcome page.
		if(getIntent().getBooleanExtra("is_push", false)){
			MainNavigator.homeExitPending = false;
		}
		
		AppUtils.downloadEnabled = true;
		MainNavigator.dynamicReuseTask = true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		overridePendingTransition(0, 0);
		updateRedDot();
	}	

	/**
	 * Shows the tab guide only once. The guild_first preference is set as soon as the guide is
	 * shown.
	 */
	private void showGuideNew(){
		if(!PrefsUtil.getBoolean2("message", "guild_first", false)
				&& !guideClicked){
		    new GuideDialog(this, "在这里，点击查看你所捐赠项目和其他项目的最新动态！").showAt(findViewById(R.id.rl_btn_4));
		    PrefsUtil.putBoolean2("message", "guild_first", true);
		}
	}
	
	/**
	 * Shows the update guide once when messages.size() - sumUnread() is positive. For example, 5
	 * messages with a total unread count of 2 gives 3, so it shows. llGuide is looked up here, and
	 * hideGuide relies on it.
	 */
	private void showGuideUpdate1(){
		llGuide = findViewById(R.id.ll_guide);
		if(!PrefsUtil.getBoolean2("message", "guild1", false)
				&& messages.size() - sumUnread() > 0
				&& !guideClicked){
		    new GuideDialog(this, "哇哦，你关注的项目有了最新动态！轻轻下拉，不错过每一个正在执行的美好。").showAt(findViewById(R.id.rl_btn_4));
			PrefsUtil.putBoolean2("message", "guild1", true);
		}
	}
	
	/**
	 * Shrinks the guide over 250 ms toward a point 37.5% across its width on its bottom edge, then
	 * sets it invisible. fillAfter keeps the shrunken frame until that happens.
	 */
	private void hideGuide(){
		if(llGuide.getVisibility() == View.VISIBLE){
			ScaleAnimation aniamtion = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
					ScaleAnimation.RELATIVE_TO_SELF, (float)(0.75/2)
					, ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
			aniamtion.setDuration(250);
			aniamtion.setInterpolator(new AccelerateInterpolator());		
			aniamtion.setFillAfter(true);
			aniamtion.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					llGuide.setVisibility(View.INVISIBLE);
				}
			});
			llGuide.startAnimation(aniamtion);			
		}
	}
	
	/**
	 * Fades both lists over 400 ms. The new page fades in on listViewNew while listView, still
	 * showing the old list, fades out. When the fade ends, listView takes the new list and jumps
	 * to the top, just below the header if it is present.
	 */
	private void animateNewList(){		
		listAdapterNew.setMessages(newMessages);
		listAdapterNew.notifyDataSetChanged();
		listAdapter.setMessages(messages);
		listAdapter.notifyDataSetChanged();
		// From here on, messages refers to the new list, so later pages are appended to it.
		messages = newMessages;
		AlphaAnimation newAnimation = new AlphaAnimation(0.0f, 1.0f);
		newAnimation.setDuration(400);
		listViewNew.startAnimation(newAnimation);
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(400);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				listAdapter.setMessages(messages);
				listAdapter.notifyDataSetChanged();
				if (executing == 0) {
					listView.setSelection(0);
				}else {
					listView.setSelection(1);
				}
				measureFooterViewHeight();
			}
		});
		listView.startAnimation(animation);
	}
	
	/**
	 * Sizes the spacer footer so a short list still fills the screen. Each adapter row is
	 * estimated at 200dp, and 97dp is kept aside. At density 3 on a 1920px screen, offset is
	 * 1920-291=1629; two rows take 1200, giving a 429px spacer, while three rows take 1800, giving
	 * 0.
	 */
	private void measureFooterViewHeight(){
		tagFooter.setVisibility(View.VISIBLE);
		int height = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			height +=  DensityUtil.dipToPx(200);
		}		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tagFooter.getLayoutParams();
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		int offset = metrics.heightPixels - DensityUtil.dipToPx(97);
		if (offset < height) {
			params.height = 0;
		}else {
			params.height = offset - height;
		}
		tagFooter.setLayoutParams(params);
	}
		
	/**
	 * Called by pull-to-refresh. It clears noMoreData and reloads from offset 0.
	 */
	private void reloadData(){
		if(loading){
			footerHelper.showDefaultLoading(activity);
		}
		noMoreData = false;
		refreshList(true);
	}
	
	/**
	 * Runs on both success and failure. It closes any dialog, allows new requests, puts the footer
	 * back into its visible loading state and stops the swipe spinner.
	 */
	private void finishRefresh() {
		LoadingDialog.dismissLoading();
		loading = false;		
		footerHelper.showDefaultLoading(activity);
		footerHelper.show();
		refreshLayout.setRefreshing(false);
	}
	
	/**
	 * Adds up unreadCount across all current messages. An empty list gives 0.
	 */
	private int sumUnread() {
		int count = 0;
		for (int i = 0; i < messages.size(); i++) {
			count += messages.get(i).unreadCount;
		}
		return count;
	}
	
	/**
	 * A first page starts at 0. A later page starts at the current count and also sends query_time
	 * from preferences; with 40 messages shown, the next request asks for start 40, limit 20. The
	 * result is posted as message 3, with arg1 set to 1 or 0. A failure, a non-zero error or a
	 * parse exception posts message 4 instead.
	 */
	public void requestMessageList(boolean isFirstTime) {
		HashMap<String, String> map = new HashMap<String, String>();		
		if(isFirstTime){
			map.put("start", 0 + "");
		}else{
			map.put("start", "" + messages.size());
			map.put("query_time", PrefsUtil.getIntDefault("message", "query_time") + "");			
		}	
		map.put("limit", String.valueOf(20));
		map.put("uid", AccountManager.getInstance().getUid());
		map.put("proto_ver", "4");
		
		ApiClient.getInstance().sendRequest(902, map,  
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if (handler != null) {
							handler.obtainMessage(4).sendToTarget();
						}
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {	
							if (response.getInt("error") == 0) {
								// These fields are set in the callback before message 3 is posted,
								// and case 3 reads them.
								executing = response.getJSONObject("data").getInt("executing");
								recommandLabel = response.getJSONObject("data").getString("beauty_label");
								queryTime = response.getJSONObject("data").getInt("query_time");
								JSONArray array = response.getJSONObject("data").getJSONArray("message_list");
								if (handler != null) {
									Message msgResponse = handler.obtainMessage(3);
									msgResponse.obj = DynamicMessage.fromJsonArray(array);
									if (isFirstTime) {
										msgResponse.arg1 = 1;
									}else {
										msgResponse.arg1 = 0;
									}																	
									msgResponse.sendToTarget();
								}
							} else{
								if (handler != null) {
									handler.obtainMessage(4).sendToTarget();
								}
							}
						} catch (Exception e) {							
							DebugLog.logError(e.getMessage());
							if (handler != null) {
								handler.obtainMessage(4).sendToTarget();
							}
						}						
					}
				});
	}
	
	/**
	 * Sends the id and the current uid with request code 912. A failure is passed only to the base
	 * handler.
	 */
	private void requestDynamicStatus(int id, final int time) {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "" + id);		
		map.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(912, map,
				new JsonResponseHandler() { 
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if(response.getInt("error") == 0 ){
								if(handler != null){
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
						}						
					}
				});
	}
	
	/**
	 * Sends the id and the current uid with request code 913. A failure is passed only to the base
	 * handler.
	 */
	private void requestDynamicUpdate(int id, final int time) {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "" + id);		
		map.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(913, map,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if(response.getInt("error") == 0 ){
								if(handler != null){
								}
							}else {
								if(handler != null){
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
						}						
					}
				});
	}
	
	/**
	 * Cancelling the loading dialog resets requestTime to 0, so the pending response no longer
	 * matches timeInit.
	 */
	private void requestUserInfo(String userId) {
		LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				requestTime = 0;
			}
		});
		// responses of a cancelled or superseded request are ignored
		final long timeInit = System.currentTimeMillis();
		requestTime = timeInit;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", userId);
		map.put("my_uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(316, map, 
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// Only the newest uncancelled request may post message 15.
						if (timeInit == requestTime) {
							if (handler != null) {
								handler.obtainMessage(15).sendToTarget();
							}
							Log.i("devuser", "Track 333333 Fail");
						}
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// A stale response is dropped without closing the dialog shown by the
						// newer request.
						if (timeInit == requestTime) {
							try {
								if (response.getInt("error") == 0) {
									JSONObject data = response.getJSONObject("data");
									
									Message msgResponse = handler.obtainMessage(14);
									msgResponse.obj = UserProfile.parse(data);
									if (handler != null) {				
										msgResponse.sendToTarget();
									}
								}else {
									if (handler != null) {
										handler.obtainMessage(15).sendToTarget();
										Log.i("devuser", "Track 111111 Fail");
									}
								}
							} catch (Exception e) {
								DebugLog.logError(e.getMessage());
								if (handler != null) {
									handler.obtainMessage(15).sendToTarget();
								}
								Log.i("devuser", "Track 222222 Fail");
							}
						}
					}
				});
	}
	
	/**
	 * Shows progress for a non-first load: a loading dialog when the list is empty, or the
	 * footer's loading state otherwise. A first load shows nothing here. Only one request runs at
	 * a time, so a call made while loading only changes the indicators.
	 */
	private void refreshList(boolean isFirstTime){
		rlContentRoot.setBackgroundColor(activity.getResources().getColor(R.color.white));
		if(messages.size() == 0 && !isFirstTime){
			LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					footerHelper.show();
				}
			});
		}
		else if(!isFirstTime){
			footerHelper.showDefaultLoading(activity);
			footerHelper.hide();
			footerHelper.showDefaultLoading(activity);
		}
		if(!loading){
			loading = true;
			requestMessageList(isFirstTime);
		}
	}
	
	/**
	 * Timestamp of the newest profile request, checked in requestUserInfo's callbacks. It is 0
	 * after a cancel.
	 */
	private long requestTime;
	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume only, the footer starts in its loading state.
		if(firstResume){
			footerHelper.showDefaultLoading(activity);	
			firstResume = false;
		}
		// A pending home exit sends the user to the welcome page.
		if(MainNavigator.homeExitPending)
			MainNavigator.openWelcome(this);
		
		if (UnreadManager.getInstance().hasRecentUnread()) {
			LoadingDialog.showLoading(this);
			refreshList(true);	
		}
		
		if(getIntent().getIntExtra("jump_page_tag", 0) == 1){
			LoadingDialog.showLoading(this);
			refreshList(true);
		}
		
		updateRedDot();						

		// Registered here only, as onPause unregisters. Events are therefore received only while
		// the activity is in the foreground.
		ChatFlags.setFlagOne(true);
		EventBus.getDefault().register(this);		
		// The fetched counts are delivered later; updateRedDot runs again when a PullMessage event
		// arrives.
		UnreadManager.getInstance().fetchUnreadCounts();
	}
	
	/**
	 * Time of the last back press. A second press within 3000 ms goes home; otherwise a toast is
	 * shown and the time is recorded.
	 */
	private long lastBackPressed = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(System.currentTimeMillis() - lastBackPressed > 3000){
				ToastUtil.showMessage(R.string.back_exit_toast);
				lastBackPressed = System.currentTimeMillis();
			}else{				
				MainNavigator.goHome(this);
			}			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Clears the flag and unregisters from the bus, the counterpart of onResume.
		super.onPause();
		ChatFlags.setFlagOne(false);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The tab-4 dot shows when an update prompt is due or that tab has unread items.
	 */
	private void updateRedDot(){
		boolean update = UpdateChecker.shouldShowMorePrompt();
		if(update || UnreadManager.getInstance().hasMytabUnread())
			findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Called by EventBus on the main thread while the activity is registered.
	 */
	public void onEventMainThread(PullMessage msg) {
		updateRedDot();
	}
	
	/**
	 * Opens the program detail web page only when errorCode is 0 and pageTag is positive.
	 * page_type is set only for types 10, 11 and 13. Either way, pageTag goes back to 0 and the
	 * loading dialog is closed.
	 */
	public void onEventMainThread(ProgramDynamicJumpModel.ProgramDynamicEvent event) {
		if(event.errorCode == 0) {
			if(pageTag > 0){
				Intent intent = new Intent(DynamicActivity.this, ProgramDetailWebPage.class);
				intent.putExtra("url_key", event.url);
				intent.putExtra("web_id", event.webDetailId);
				intent.putExtra("user_is_donate", event.isDonate);
				intent.putExtra("user_score", event.userScore);
				intent.putExtra("has_fav", false);
				intent.putExtra("has_comment", false);						
				if (event.type == 10) {
					intent.putExtra("page_type", "项目动态");
				} else if (event.type == 11) {
					intent.putExtra("page_type", "执行反馈");
				} else if (event.type == 13) {
					intent.putExtra("page_type", "执行计划");
				}
				startActivity(intent);
			}
		}else{
			ToastUtil.showMessage("网络连接失败，请检查网络");
		}
		pageTag = 0;
		LoadingDialog.dismissLoading();
	}
	
	private int pageTag;
	@Override
	public void onClick(View v) {
		// The tab ids are handed to MainNavigator, which picks the target page.
		switch (v.getId()) {
			case R.id.rl_btn_1:
			case R.id.rl_btn_2:
			case R.id.rl_btn_3:
			case R.id.rl_btn_4:
				MainNavigator.openTab(this, v.getId());
				break;
			// The retry link reloads from the first page.
			case R.id.tv_click_try_again_error:
				footerHelper.showDefaultLoading(activity);
				refreshList(true);
				break;																	
			case R.id.tv_guide_ok:
				hideGuide();
				break;
			// The header opens the project list with project_status 3 and passes executing as the
			// count.
			case R.id.head_root:
				Intent intent = new Intent(this, FavProjectActivity.class);
				intent.putExtra("count", executing);
				intent.putExtra("project_status", 3);
				intent.putExtra("uid", AccountManager.getInstance().getUid());
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onRefresh() {
		reloadData();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ChatFlags.setFlagOne(false);
		EventBus.getDefault().unregister(this);
	}
}
