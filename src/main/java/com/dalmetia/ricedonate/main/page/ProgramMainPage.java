/*
 * Main project-list screen: it builds a paged ListView with a clickable footer and an optional
 * barn header, reuses the list cached in ProgramData or sends request 1 for it, and routes tab,
 * barn, guide, login and server-switch taps through one onClick by view id. Paging state lives in
 * listStart, the loading flag and lastRequestTime, and the request stamp travels with each
 * ProgramListCallback. MyHandler, the adapter and several listener classes receive this activity
 * and share its package-visible fields. EventBus is registered in onCreate, unregistered in
 * onPause and re-registered in onResume. onResume refreshes after ten idle minutes or an account
 * change, and the one-time guides are tracked by flags in the default SharedPreferences.
 */
package com.dalmetia.ricedonate.main.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.common.AppState;
import com.dalmetia.ricedonate.stat.Analytics;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceModel;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.program.list.ProgramAdapter;
import com.dalmetia.ricedonate.program.model.FooterStateHolder;
import com.dalmetia.ricedonate.program.model.ProgramData;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own swipe-refresh listener and the shared click listener, and onClick tells
 * the views apart by id.
 */
public class ProgramMainPage extends MBaseActivity implements
		OnRefreshListener, View.OnClickListener {
	/**
	 * 登录框状态
	 */
	boolean loginPanelOpen;
	/**
	 * 登录框的宽度
	 */
	int loginPanelWidth;
	/**
	 * 登录按钮的平移距离
	 */
	int loginPadding;

	/**
	 * 根视图
	 */
	View rootView;

	/**
	 * 登录遮罩
	 */
	View loginRoot;
	/**
	 * 登录按钮
	 */
	View loginMark;

	/**
	 * 列表开始
	 */
	int listStart = 0;
	int pendingCount = 0;

	/**
	 * Package-visible; the footer click ignores taps while this or loading is true.
	 */
	boolean refreshing = false;
	/**
	 * 是否正在加载
	 */
	boolean loading = false;

	/**
	 * 处理结果的handler
	 */
	Handler handler = null;

	/**
	 * swipe布局
	 */
	MSwipeRefreshLayout swipeLayout;
	/**
	 * 上一次刷新列表时间
	 */
	long lastRefreshTime = 0;

	/**
	 * 是否跳过一次刷新
	 */
	boolean skipNextResume = false;
	/**
	 * Uid seen at the last counted resume. An empty string means none is recorded yet, so the
	 * first resume only stores the uid and does not refresh.
	 */
	private String lastUid = "";

	/**
	 * 是否已停止
	 */
	boolean stopped = false;

	/**
	 * list
	 */
	ListView listView;
	/**
	 * footer holder
	 */
	FooterStateHolder footer;
	/**
	 * 配置
	 */
	SharedPreferences prefs = null;

	/**
	 * 米仓
	 */
	View barnView;
	/**
	 * 米仓点击
	 */
	private RelativeLayout barnLayout;

	/**
	 * 是否显示了捐米引导
	 */
	boolean donateGuideShowing = false;

	/**
	 * adapter
	 */
	ProgramAdapter adapter;

	/**
	 * 最近的列表请求时间
	 */
	long lastRequestTime;
	/**
	 * 项目列表
	 */
	List programs;
	/**
	 * 引导页面
	 */
	View guideView;
	/**
	 * 创建时间
	 */
	long createdTime = System.currentTimeMillis();

	static long retryDelay = 5L;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.program_list_page2);

		// Restores the saved refresh stamp; 0 means none was saved, which onResume treats as stamp
		// now without refreshing.
		lastRefreshTime = DensityUtil.getLong("last_refresh_time",
				"last_refresh_time", 0l);
		((TextView) this.findViewById(R.id.title)).setText("项目");
		findViewById(R.id.iv_guide_close).setOnClickListener(this);

		swipeLayout = (MSwipeRefreshLayout) findViewById(R.id.swipe_layout);
		swipeLayout.setOnRefreshListener(this);
		listView = (ListView) findViewById(R.id.lv_list);
		View footerView = getLayoutInflater().inflate(
				R.layout.program_list_footer, null);
		// A footer tap loads the next page from listStart but is ignored while a load or refresh
		// is in flight, so the same offset is not requested twice.
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (refreshing || loading) {
					return;
				}
				loadData(false);
			}
		});
		listView.addFooterView(footerView);
		footer = new FooterStateHolder(footerView);

		swipeLayout.setOnTouchListener(new SwipeTouchListener());
		barnView = getLayoutInflater().inflate(R.layout.barn, null);
		barnLayout = (RelativeLayout) barnView.findViewById(R.id.rl_barn);
		barnLayout.setOnClickListener(this);
		barnView.findViewById(R.id.tv_barn_close).setOnClickListener(this);
		// 判断是否显示米仓
		if (ProgramData.barnState == 1) {
			// Removing first keeps at most one barn header. The header is added only when there is
			// text, so state 1 with empty text shows nothing.
			listView.removeHeaderView(barnView);
			if (!TextUtils.isEmpty(ProgramData.barnText)) {
				listView.addHeaderView(barnView);
				TextView tvBarn = (TextView) barnView
						.findViewById(R.id.tv_barn1);
				tvBarn.setText(ProgramData.barnText);
			}
		} else if (ProgramData.barnState == -1) {
			// 获取状态
			fetchRiceStatus();
		}

		adapter = new ProgramAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ProgramScrollListener(this));
		
		findViewById(R.id.tv_guide_ok).setOnClickListener(this);
		updateMessageDot();
		
		//测试用
		TextView tvChange = (TextView) findViewById(R.id.change);
		tvChange.setOnClickListener(this);
		if (DensityUtil.getBoolean("change_is_test", "change_is_test", true)) {
			tvChange.setText("切换正式服");
		} else {
			tvChange.setText("切换测试服");
		}

		// The handler holds this page and is shared with the adapter; onDestroy clears its queued
		// messages by code and sets this field to null.
		handler = new MyHandler(this, this);
		adapter.setHandler(handler);

		// Starts from the process-wide cached list, and the same list object is handed to the
		// adapter.
		programs = ProgramData.programList;

		refreshing = false;
		// loading is set before the cache check so footer taps stay inert until either branch
		// below has run.
		loading = true;
		EventBus.getDefault().register(this);
		// A fetch is needed when the cached list is missing or empty, or when the detail cache is
		// empty even though a list exists.
		if (programs == null || programs.size() == 0
				|| ProgramData.cachedDetails.size() == 0) {
			if (programs == null) {
				programs = new ArrayList();
			}
			// listStart is still 0 here, so this sends start 0. The dialog is dismissed before it
			// is shown again so a single one stays up.
			loadData(false);
			LoadingDialog.dismissLoading();
			footer.showEmpty();
			new ListLoadWatcher(this);
			LoadingDialog.showLoading(this);
		} else {
			// Cached path: the data is shown at once and loading is cleared so footer taps can
			// page onward.
			adapter.setData(programs);
			adapter.notifyDataSetChanged();
			loading = false;
			footer.reset();
		}
		rootView = findViewById(R.id.rl_root);
		loginRoot = findViewById(R.id.rl_login_root);
		loginMark = findViewById(R.id.iv_login_mark);
		loginMark.setOnClickListener(this);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new RootLayoutListener(this));


		((ImageView) this.findViewById(R.id.btn_1))
				.setImageResource(R.drawable.bottom_bar_program_click);
		((TextView) this.findViewById(R.id.tv_1)).setTextColor(getResources()
				.getColor(R.color.orange1));


		findViewById(R.id.rl_btn_2).setOnClickListener(this);
		findViewById(R.id.rl_btn_3).setOnClickListener(this);
		findViewById(R.id.rl_btn_4).setOnClickListener(this);


		// check(true) starts an update check whose results go to UpdateCheckListener. The dot is
		// also set now from the state UpdateChecker already holds.
		UpdateChecker hurry = new UpdateChecker(this);
		hurry.setListener(new UpdateCheckListener(this));
		hurry.check(true);
		updateUpdateDot();

		// Both flags are set when this page is created and are not cleared anywhere in this class.
		AppState.mainPageStarted = true;
		FetchRiceModel.mainPageStarted = true;


		guideView = findViewById(R.id.ll_guide);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The rice guide counts as shown if it was shown before or the user already has rice. In
		// the second case the flag is saved too, so later launches skip it.
		riceGuideShown = prefs.getBoolean(hasShowGuideRiceKey, false);
		if (ProgramData.userInfo != null
				&& ProgramData.userInfo.riceCount != 0) {
			riceGuideShown = true;
			prefs.edit().putBoolean(hasShowGuideRiceKey, true).commit();
		}
		if (!riceGuideShown) {
			// Delayed by 10000 ms, the same threshold showRiceGuide checks against createdTime.
			handler.sendMessageDelayed(handler.obtainMessage(22), 10000);
		}
		
		//公司推送新闻
		Intent i = getIntent();
		// A pushed message is shown only when the intent carries a non-empty company_word, with
		// company_title used as the dialog title.
		if (i.hasExtra("company_word")) {
			String word = i.getStringExtra("company_word");
			String title = i.getStringExtra("company_title");
			
			if(!word.equals("")){
				new AlertDialogBuilder(ProgramMainPage.this)
				.setTitle(title)
				.setMessage(word).setIcon(R.drawable.dialog_stick_top)
				.setPositiveButton("知道了", (DialogInterface.OnClickListener) null).create().show();
			}
		}
	}

	/**
	 * Sends request 1 for a page of projects. fromStart asks for offset 0 and hides the footer
	 * spinner; otherwise it asks from listStart and shows the spinner. limit, project_type and
	 * proto_ver are sent with the same values on every call.
	 */
	private void loadData(final boolean fromStart) {
		loading = true;
		footer.reset();
		if (!fromStart) {
			footer.showLoading(getApplicationContext());
		} else {
			footer.hideLoading();
		}
		// The callback gets the stamp of its own request, while lastRequestTime always holds the
		// stamp of the newest one.
		lastRequestTime = System.currentTimeMillis();
		final long currentRequestTime = lastRequestTime;
		HashMap<String, String> paras = new HashMap<String, String>();

		if (fromStart) {
			paras.put("start", String.valueOf(0));
		} else {
			paras.put("start", "" + listStart);
		}
		paras.put("limit", "0");
		paras.put("uid", AccountManager.getInstance().getUid());
		paras.put("project_type", "1");
		paras.put("proto_ver", "4");
		ApiClient.getInstance().request(1, paras, new ProgramListCallback(this, fromStart, currentRequestTime));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the isRegistered check in onResume. PullMessageEvent updates are not received
		// while paused, and onResume refreshes the message dot instead.
		EventBus.getDefault().unregister(this);
		donateGuideShowing = false;

		// The guide is hidden without animation; its shown flag was saved when it appeared, so it
		// is not offered again.
		if (guideView.getVisibility() == View.VISIBLE) {
			guideView.setVisibility(View.INVISIBLE);
		}
	}

	/** 下拉刷新 */
	@Override
	public void onRefresh() {
		refreshList();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// No transition is played when a new intent brings the page to the front, and both badge
		// dots are refreshed.
		overridePendingTransition(0, 0);

		updateMessageDot();
		updateUpdateDot();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.release();
		donateGuideShowing = false;

		// Any new message code sent to this handler has to be added to this list to be dropped on
		// destroy.
		if (handler != null) {
			handler.removeMessages(0);
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler.removeMessages(3);
			handler.removeMessages(4);
			handler.removeMessages(9);
			handler.removeMessages(14);
			handler.removeMessages(15);
			handler.removeMessages(16);
			handler.removeMessages(17);
			handler.removeMessages(19);
			handler.removeMessages(20);
			handler.removeMessages(100);
			handler.removeMessages(101);
			handler.removeMessages(21);
			handler.removeMessages(22);
			handler.removeMessages(23);
			handler.removeMessages(24);
			handler.removeMessages(25);
			handler.removeMessages(26);
			handler.removeMessages(27);
			handler.removeMessages(28);
			handler = null;
		}
		LoadingDialog.dismissLoading();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * Called on the main thread for each PullMessageEvent while this page is registered with
	 * EventBus.
	 */
	public void onEventMainThread(PullMessageEvent event) {
		updateMessageDot();
		updateUpdateDot();
	}

	/**
	 * <p>
	 * 保存刷新时间
	 * 
	 * @param time
	 */
	private static void saveRefreshTime(long time) {
		// Written under the same name and key that onCreate reads back.
		DensityUtil.putLong("last_refresh_time", "last_refresh_time",
				time);
	}

	/**
	 * 存米超过上限时的提示文字
	 */
	static String buildRiceOverflowTip(int limit, int seconds) {
		// seconds / 86400 gives whole days. 0 and any value above 2 give 一, 1 gives 二 and 2 gives
		// 三; for example, 100000 s is 1 whole day, so the text says 二.
		String threeOrOne = seconds / 86400 == 2 ? "三" : "一";
		String dayText = seconds / 86400 == 1 ? "二" : threeOrOne;
		return "你的存米已经已超过上限 " + limit
				+ " 了，快去捐给喜欢的项目吧！还有"
				+ (seconds / 86400 == 0 ? "一" : dayText)
				+ "天多余的大米就会被转入米仓啦！";
	}

	/**
	 * 对项目发起请求，action 为 0 时使用请求 9，否则使用请求 10
	 */
	void requestProjectAction(int projectId, int action, int position) {
		HashMap<String, String> paras = new HashMap<String, String>();
		paras.put("project_id", String.valueOf(projectId));
		paras.put("uid", AccountManager.getInstance().getUid());
		// action 0 selects request 9 and any other value selects request 10; the position and
		// action are handed to the callback with the request.
		int type = action == 0 ? 9 : 10;
		ApiClient.getInstance().request(type, paras, new ProjectActionCallback(this, position, action));
	}

	/**
	 * <p>
	 * 隐藏赚米引导
	 */
	final void hideGuideLeft() {
		// Shrinks toward a pivot at 37.5% of the width on the bottom edge, the pivot showRiceGuide
		// grows from. fillAfter holds the shrunk frame after the 250 ms run, and
		// RiceGuideHideListener gets the animation events.
		if (guideView.getVisibility() == View.VISIBLE) {
			ScaleAnimation guideHide = new ScaleAnimation(1f, 0f, 1f, 0f,
					Animation.RELATIVE_TO_SELF, 0.375f,
					Animation.RELATIVE_TO_SELF, 1f);
			guideHide.setDuration(250);
			guideHide.setInterpolator(new AccelerateInterpolator());
			guideHide.setFillAfter(true);
			guideHide.setAnimationListener(new RiceGuideHideListener(this));
			guideView.startAnimation(guideHide);
		}
	}

	/**
	 * 结束加载状态
	 */
	void finishLoading() {
		// Clears every busy indicator at once: the loading dialog, the flag, the footer (set to
		// retry, spinner hidden) and the swipe spinner.
		LoadingDialog.dismissLoading();
		loading = false;
		footer.showRetry();
		footer.hideLoading();
		swipeLayout.setRefreshing(false);
	}

	/**
	 * Keys in the default SharedPreferences. The rice key is package-visible, the two message keys
	 * are private.
	 */
	static String hasShowGuideRiceKey = "has_show_guide_rice";
	private static String hasShowGuideMessageKey = "has_show_guide_message";
	private static String isShowGuideMessageKey = "is_show_guide_message";

	/**
	 * Cached copy of the saved flag. onResume posts message 22 while it is false, and
	 * showRiceGuide re-reads the saved value each time.
	 */
	boolean riceGuideShown = false;
	/**
	 * <p>
	 * 检查是否应该显示消息引导
	 */
	final void showMessageGuide() {
		// Assigns prefs here if it is still null when this method runs.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// Shown once only, and only after is_show_guide_message was set to true. The shown flag is
		// saved as soon as the animation starts.
		if (!prefs.getBoolean(hasShowGuideMessageKey, false)
				&& prefs.getBoolean(isShowGuideMessageKey, false)) {

			// Swaps which indicator image is visible for the message guide. The 0.625 pivot below
			// is shared with hideGuideRight.
			findViewById(R.id.iv_guide_down_arc3).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_guide_down_arc2).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.tv_guide_content))
					.setText("在这里，你将看到你所捐赠项目和其他项目的最新动态，你的努力绝不白费");
			ScaleAnimation guideShow = new ScaleAnimation(0f, 1f, 0f, 1f,
					Animation.RELATIVE_TO_SELF, 0.625f,
					Animation.RELATIVE_TO_SELF, 1f);
			guideShow.setDuration(250);
			guideShow.setInterpolator(new AccelerateInterpolator());
			guideShow.setAnimationListener(new MessageGuideShowListener(this));
			guideView.startAnimation(guideShow);
			// Makes the OK button call hideGuideRight instead of hideGuideLeft.
			messageGuideShown = true;
			prefs.edit().putBoolean(hasShowGuideMessageKey, true).commit();
		}
	}

	/**
	 * 停留超过10秒且未显示过时，显示赚米引导
	 */
	void showRiceGuide() {
		// Re-reads the saved flag, then also requires 10000 ms since createdTime and a page that
		// is not stopped. A call at 9000 ms after creation does nothing; one at 10000 ms shows the
		// guide.
		riceGuideShown = prefs.getBoolean(hasShowGuideRiceKey, false);
		if (!riceGuideShown && System.currentTimeMillis() - createdTime >= 10000
				&& !stopped) {
			findViewById(R.id.tv_guide_ok).setOnClickListener(this);
			((TextView) findViewById(R.id.tv_guide_content))
					.setText("点击去赚米，把它捐给你喜欢的项目");
			ScaleAnimation guideShow = new ScaleAnimation(0f, 1f, 0f, 1f,
					Animation.RELATIVE_TO_SELF, 0.375f,
					Animation.RELATIVE_TO_SELF, 1f);
			guideShow.setDuration(250);
			guideShow.setInterpolator(new AccelerateInterpolator());
			guideShow.setAnimationListener(new RiceGuideShowListener(this));
			guideView.startAnimation(guideShow);
			// Saved when the animation starts, so stopping during the animation still counts as
			// shown.
			prefs.edit().putBoolean(hasShowGuideRiceKey, true).commit();
		}
	}

	private boolean messageGuideShown = false;
	/**
	 * <p>
	 * 隐藏消息引导
	 */
	final void hideGuideRight() {
		// Same as hideGuideLeft but with the right-hand pivot that showMessageGuide grows from.
		if (guideView.getVisibility() == View.VISIBLE) {
			ScaleAnimation guideHide = new ScaleAnimation(1, 0, 1, 0,
					Animation.RELATIVE_TO_SELF, 0.625f,
					Animation.RELATIVE_TO_SELF, 1f);
			guideHide.setDuration(250);
			guideHide.setInterpolator(new AccelerateInterpolator());
			guideHide.setFillAfter(true);
			guideHide.setAnimationListener(new MessageGuideHideListener(this));
			guideView.startAnimation(guideHide);
		}
	}

	/**
	 * <p>
	 * 更新底部消息红点
	 */
	private void updateMessageDot() {
		// INVISIBLE rather than GONE keeps the dot's layout space in the bottom bar.
		if (Analytics.getInstance().hasNewMessage()) {
			findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 是否显示底部更新的红点
	 */
	final void updateUpdateDot() {
		// Dot 4 shows if either a new app version or a new notice is pending.
		if (UpdateChecker.hasNewVersion() || Analytics.getInstance().hasNewNotice()) {
			findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
		}
		
	}

	private void fetchRiceStatus() {
		HashMap<String, String> paras = new HashMap<String, String>();
		paras.put("uid", AccountManager.getInstance().getUid());
		// Request 310 with the uid. It runs from onCreate and onResume when barnState is -1, and
		// on every refresh.
		ApiClient.getInstance().request(310, paras, new BarnStatusCallback(this));
	}

	/**
	 * 刷新
	 */
	private void refreshList() {
		// If a load is in flight, the stamp is zeroed and the footer spinner hidden;
		// loadData(true) then stamps a fresh time, so the earlier request is no longer the newest.
		if (loading) {
			lastRequestTime = 0;
			footer.hideLoading();
		}
		refreshing = false;
		loadData(true);
		// Reset after the request is built, but loadData(true) sends start 0 regardless, so this
		// order does not change the request.
		listStart = 0;
		fetchRiceStatus();
		// Scrolls to the first row after the header views, such as the barn header.
		listView.setSelectionAfterHeaderView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate has already registered before the first resume, so registering only when absent
		// avoids a duplicate registration.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		updateMessageDot();
		// Any pending work FetchRiceModel recorded is handled with this page on each resume.
		if (FetchRiceModel.hasPending) {
			FetchRiceModel
					.handlePending(this);
		}
		// 获取米仓状态
		if (ProgramData.barnState == -1) {
			fetchRiceStatus();
		}
		stopped = false;
		// Posted without delay on every resume while the cached flag is false, in addition to the
		// delayed message from onCreate.
		if (!riceGuideShown) {
			handler.obtainMessage(22).sendToTarget();
		}
		showMessageGuide();
		adapter.notifyDataSetChanged();
		// Other code can set this flag to skip one round of the refresh, account and donate-guide
		// checks below.
		if (skipNextResume) {
			skipNextResume = false;
		} else {
			// On the first resume ever, only the time is stamped. Later resumes refresh when more
			// than 10 * 60 * 1000 = 600000 ms have passed; for example, 11 minutes after the
			// stamp, refreshList runs and a new stamp is saved.
			if (lastRefreshTime == 0l) {
				lastRefreshTime = System.currentTimeMillis();
				saveRefreshTime(lastRefreshTime);
			} else if ((System.currentTimeMillis() - lastRefreshTime) > 10 * 60 * 1000) {
				lastRefreshTime = System.currentTimeMillis();
				saveRefreshTime(lastRefreshTime);
				refreshList();
			}

			// An account change between resumes forces a full refresh from offset 0.
			if (lastUid.equals("")) {
				lastUid = AccountManager.getInstance().getUid();
			} else if (!lastUid.equals(AccountManager
					.getInstance().getUid())) {
				lastUid = AccountManager.getInstance().getUid();
				// 在非同一个账户下刷新列表
				refreshList();
			}

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The donate guide is handled at most once. If the message guide was already shown, it
			// is marked done without showing; otherwise it shows only once
			// should_show_guide_donate is true.
			if (!prefs.getBoolean("is_show_guide_donate", false)) {
				// 先让消息提示
				if (prefs.getBoolean(hasShowGuideMessageKey, false)) {
					// 不显示
					prefs.edit().putBoolean("is_show_guide_donate", true)
							.commit();
				} else if (prefs
						.getBoolean("should_show_guide_donate", false)) {
					new AlertDialogBuilder(this).setTitle("完成一次捐米")
							.setMessage("你的米粒已经超过 100 啦，快去选一个你喜欢的项目，支持它一下！").setIcon(R.drawable.dialog_donate_guide)
							.setPositiveButton("好的", (DialogInterface.OnClickListener) null).create().show();
					prefs.edit().putBoolean("is_show_guide_donate", true)
							.commit();
					donateGuideShowing = true;
				}
			}
			updateUpdateDot();
		}
	}

	/**
	 * 上次按返回键的时间
	 */
	private long lastBackPressTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Double press to exit. A press more than 3000 ms after the last one shows a toast and
			// records the time, and a press within 3000 ms exits through FetchRiceModel; presses
			// at 0 and 2000 ms exit, while at 0 and 4000 ms the second only shows the toast again.
			// Both paths consume the event.
			if ((System.currentTimeMillis() - lastBackPressTime) > 3000) {
				DensityUtil.showToast(
						getApplicationContext(),
						R.string.back_exit_toast);
				lastBackPressTime = System.currentTimeMillis();
				return true;
			} else {
				FetchRiceModel
						.exitApp(this);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Read by showRiceGuide so the guide does not appear while the page is not visible.
		stopped = true;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.rl_btn_1:
		case R.id.rl_btn_2:
		case R.id.rl_btn_3:
		case R.id.rl_btn_4:
			// The tapped id goes to FetchRiceModel.switchTab; onCreate attaches this listener to
			// rl_btn_2 to rl_btn_4.
			FetchRiceModel.switchTab(this, v.getId());
			break;
		
		case R.id.rl_barn:
			// 打开米仓网页
			intent = new Intent(ProgramMainPage.this,
					FaqWebViewActivity.class);
			// The web page is picked by the url_name key and flagged as needing a token.
			intent.putExtra("url_name", "rice_barn_url");
			intent.putExtra("is_need_token", true);
			startActivity(intent);
			break;
		case R.id.tv_barn_close:
			HashMap<String, String> paras = new HashMap<String, String>();
			paras.put("uid", AccountManager.getInstance().getUid());
			// Request 311 with the uid, with BarnCloseCallback receiving the reply.
			ApiClient.getInstance().request(311, paras, new BarnCloseCallback(this));
			break;
		case R.id.tv_guide_ok:
			// Which hide animation runs depends on which guide was last shown through
			// showMessageGuide.
			if (messageGuideShown) {
				hideGuideRight();
			} else {
				hideGuideLeft();
			}
			break;
		case R.id.rl_login_root:
			// Tapping the overlay makes it fully transparent and not clickable, and slides the
			// mark left by 75% of its own width over 300 ms; LoginHideListener gets the animation
			// events. Setting the flag to true here is the state in which the next mark tap dims
			// the overlay again.
			loginPanelOpen = true;

			loginRoot.setBackgroundColor(Color.parseColor("#00000000"));
			loginRoot.setOnClickListener(null);
			loginRoot.setClickable(false);
			TranslateAnimation viewHide3;
			viewHide3 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, -0.75f,
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f);
			viewHide3.setDuration(300);
			viewHide3.setAnimationListener(new LoginHideListener(this));
			loginMark.startAnimation(viewHide3);
			break;
		case R.id.iv_login_mark:
			// When the flag is true, a mark tap dims the overlay, lets it catch taps, clears the
			// padding and slides the mark back from -75%. When it is false, the overlay is
			// cleared, the mark is shifted by loginPadding and the login screen opens.
			if (loginPanelOpen) {
				loginPanelOpen = false;
				loginRoot.setBackgroundColor(Color.parseColor("#8A000000"));
				loginRoot.setOnClickListener(this);
				loginMark.setPadding(0, 0, 0, 0);

				TranslateAnimation viewHide2 = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -0.75f,
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f);
				viewHide2.setDuration(300);

				loginMark.startAnimation(viewHide2);
			} else {
				loginPanelOpen = true;
				loginRoot.setBackgroundColor(Color.parseColor("#00000000"));
				loginRoot.setOnClickListener(null);
				loginRoot.setClickable(false);

				loginMark.setPadding(loginPadding, 0, 0, 0);
				DensityUtil.openLogin(this,"登录注册",false);
			}
			break;
		case R.id.change:
			// Reads the current flag, true by default as in onCreate. On confirmation it stores
			// the opposite value and exits the app through FetchRiceModel.
			final boolean testServer = DensityUtil.getBoolean("change_is_test","change_is_test",true);
			String serverName = testServer ? "正式" : "测试";
			new AlertDialogBuilder(this).setTitle("换服")
					.setMessage("是否要切换为" + serverName + "服").setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DensityUtil.putBoolean("change_is_test","change_is_test",!testServer);
							FetchRiceModel
									.exitApp(ProgramMainPage.this);
						}
					}).create().show();
		default:
			break;
		}
	}
}
