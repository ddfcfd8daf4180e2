package com.dalmetia.ricedonate.message.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.common.DateUtils;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceCache;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.im.chat.ChatFlags;
import com.dalmetia.ricedonate.im.info.page.ChatMessagePage;
import com.dalmetia.ricedonate.im.info.page.EventMessagePage;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.program.model.DonateCache;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * 消息框
 */
public class MessageActivity extends MBaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Tab strip with three pages; an orange underline follows the selected tab.
	 */
	ImageView tabLine;
	int tabWidth;
	
	ViewPager viewPager;
	private TextView projTab;
	private TextView eventTab;
	private TextView chatTab;
	private TextView[] tabs = new TextView[3];
	private ArrayList fragments;
	int initialTab = 0;
	int selectedIndex = 0;
	private boolean firstLayout = true;
	int currentPage;
	
	private int sideMargin = 0; //边界空
	int tabStep = 0; //移动间隔
	private int tabOffset = 0; //初始偏移

	private void updateRedDot() {
		if (UpdateChecker.hasNewVersion()) {
			findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
		}
	}
	
	private void markTabRead() {
		if(selectedIndex == 0) {
			findViewById(R.id.iv_unread1).setVisibility(View.INVISIBLE);
			UnreadManager.getInstance().clearModuleUnread("recent");
		} else if(1 == selectedIndex) {
			findViewById(R.id.iv_unread2).setVisibility(View.INVISIBLE);
			UnreadManager.getInstance().clearModuleUnread("event");
		} else if(2 == selectedIndex) {
			findViewById(R.id.iv_unread3).setVisibility(View.INVISIBLE);
			UnreadManager.getInstance().clearModuleUnread("personal");
		}
	}

	/**
	 * Only the selected fragment gets onShow; the other two get onHide and gray text.
	 */
	final void selectTab(int index) {
		selectedIndex = index;
		for (int i = 0; i < 3; i++) {
			if (i != index) {
				((MBaseFragment) fragments.get(i)).release();
				tabs[i].setTextColor(getResources().getColor(R.color.gray3));
			} else {
				tabs[i].setTextColor(getResources().getColor(R.color.orange1));
			}
		}
		((MBaseFragment) fragments.get(index)).refresh();
		refreshUnread();
	}
	
	/**
	 * Returns "" for indexes outside 0–2. This mapping lists chat at 1 and event at 2, which
	 * differs from the fragment order set up in onCreate.
	 */
	static String getPageClassName(int index) {
		switch (index) {
		case 0:
			return ProjecNewsPage.class.getName();
		case 1:
			return ChatMessagePage.class.getName();
		case 2:
			return EventMessagePage.class.getName();
		}
		return "";
	}
	
	// 底部切换按钮
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_btn_1:
		case R.id.rl_btn_2:
		case R.id.rl_btn_3:
		case R.id.rl_btn_4:
			MainNavigator.openTab(this, view.getId());
			break;
		case R.id.btn_text:
			((MBaseFragment) fragments.get(selectedIndex)).markAllRead();
			markTabRead();
			break;
		}
	}

	/**
	 * For each unread category, clears its cache and flags its page to reload, then markTabRead
	 * hides the dot for the tab now showing.
	 */
	private void refreshUnread() {
		if (UnreadManager.getInstance().hasUnread("recent")) {
			findViewById(R.id.iv_unread1).setVisibility(View.VISIBLE);
			DonateCache.recentCache = null;
			((ProjecNewsPage) fragments.get(0)).needReload = true;
		} else {
			findViewById(R.id.iv_unread1).setVisibility(View.INVISIBLE);
		}
		if (UnreadManager.getInstance().hasUnread("event")) {
			findViewById(R.id.iv_unread2).setVisibility(View.VISIBLE);
			DonateCache.eventCache = null;
			((EventMessagePage) fragments.get(1)).initialLoad = true;
		} else {
			findViewById(R.id.iv_unread2).setVisibility(View.INVISIBLE);
		}
		if (UnreadManager.getInstance().hasUnread("personal")) {
			findViewById(R.id.iv_unread3).setVisibility(View.VISIBLE);
			DonateCache.personalCache = null;
			((ChatMessagePage) fragments.get(2)).needsReload = true;
		} else {
			findViewById(R.id.iv_unread3).setVisibility(View.INVISIBLE);
		}
		markTabRead();
	}
	private long lastBackTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A second back press within 3000 ms asks to confirm exit; otherwise it shows a hint
			// and restarts the timer.
			if ((System.currentTimeMillis() - this.lastBackTime) > 3000L) {
				ToastHelper.showShortToast(getApplicationContext(),
						R.string.back_exit_toast);
				this.lastBackTime = System.currentTimeMillis();
			} else {
				MainNavigator.goHome(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		ChatFlags.setFlagOne(true);
		UnreadManager.getInstance().fetchUnreadCounts();
		
		tabLine = (ImageView)findViewById(R.id.tab_line);
		// Underline width is a third of 132dp, so 44dp in pixels.
		tabWidth = ToastHelper.dpToPx(this, 132)/3;

		((TextView) findViewById(R.id.title)).setText("\u6d88\u606f");

		projTab = (TextView) findViewById(R.id.tv_proj);
		eventTab = (TextView) findViewById(R.id.tv_event);
		chatTab = (TextView) findViewById(R.id.tv_chat);
		projTab.setOnClickListener(new TabOnClickListener(this, 0));
		eventTab.setOnClickListener(new TabOnClickListener(this, 1));
		chatTab.setOnClickListener(new TabOnClickListener(this, 2));
		tabs[0] = projTab;
		tabs[1] = eventTab;
		tabs[2] = chatTab;

		findViewById(R.id.rl_btn_1).setOnClickListener(this);
		findViewById(R.id.rl_btn_2).setOnClickListener(this);
		((ImageView) findViewById(R.id.btn_3))
				.setImageResource(R.drawable.bottom_bar_message_click);
		((TextView) findViewById(R.id.tv_3)).setTextColor(getResources()
				.getColor(R.color.orange1));
		findViewById(R.id.red_dot3)
				.setVisibility(View.INVISIBLE);
		findViewById(R.id.rl_btn_4).setOnClickListener(this);

		Intent intent = getIntent();
		if (intent.getBooleanExtra("is_push", false)) {
			FetchRiceCache.autoFetch = false;
		}
		// Opens on the first category that has unread items, checked in the order recent, event,
		// personal.
		if (UnreadManager.getInstance().hasUnread("recent")) {
			initialTab = 0;
		} else if (UnreadManager.getInstance().hasUnread("event")) {
			initialTab = 1;
		} else if (UnreadManager.getInstance().hasUnread("personal")) {
			initialTab = 2;
		} else {
			initialTab = 0;
		}
		
		// jump_page_tag takes priority over unread state: 0 maps to tab 0, 2 to tab 1 and 1 to tab
		// 2. A missing key reads as 0.
		if(intent != null && intent.getExtras() != null) {
			int exra = intent.getExtras().getInt("jump_page_tag");
			if(0 == exra) {
				initialTab = 0;
				selectedIndex = 0;
			} else if (2 == exra) {
				initialTab = 1;
				selectedIndex = 1;
			} else if (1 == exra) {
				initialTab = 2;
				selectedIndex = 2;
			}
		}
		int initialTabId = initialTab;
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	    
	    fragments = new ArrayList();
	    //Fragment项目动态
	    fragments.add(new ProjecNewsPage());
	    fragments.add(new EventMessagePage());
	    fragments.add(new ChatMessagePage());
		viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragments));
		// The adapter must be set before setCurrentItem, or the initial tab would be lost.
		viewPager.setCurrentItem(initialTabId);
		viewPager.setOnPageChangeListener(new PageChangeListener(this, (byte) 0));
		currentPage = initialTabId;
		if (initialTabId < 3) {
			selectTab(initialTabId);
		}
		refreshUnread();
		// Marks the list as open so the detail screen does not start another copy.
		DateUtils.messageActive = true;
		FetchRiceCache.pageReady = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ChatFlags.setFlagOne(false);
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		overridePendingTransition(0, 0);
		updateRedDot();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChatFlags.setFlagOne(false);
		StatService.onPageEnd(this, getPageClassName(currentPage));
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (FetchRiceCache.autoFetch) {
			FetchRiceCache.fetch(this);
		}
		updateRedDot();
		ChatFlags.setFlagOne(true);
		StatService.onPageStart(this, getPageClassName(currentPage));
		EventBus.getDefault().register(this);
		UnreadManager.getInstance().fetchUnreadCounts();
	}

	public void onEventMainThread(PullMessageEvent event) {
		refreshUnread();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Widths are only known after layout, so positioning runs once, on the first focus change.
		if(firstLayout) {
			firstLayout = false;
			int btnsWidht = ((LinearLayout)findViewById(R.id.ll_btns)).getWidth();
			int unreadW = findViewById(R.id.iv_unread1).getWidth();
			// Splits the free space evenly across four gaps: 360px total with tabs of 100px gives
			// (360-300)/4 = 15.
			sideMargin = (btnsWidht - projTab.getWidth()*3) / 4;
			tabStep = sideMargin + projTab.getWidth() - tabWidth;
			tabOffset = sideMargin + (projTab.getWidth() - tabWidth)/2;
			LinearLayout.LayoutParams projTabLp = (LinearLayout.LayoutParams)projTab.getLayoutParams();
			LinearLayout.LayoutParams eventTabLp = (LinearLayout.LayoutParams)eventTab.getLayoutParams();
			LinearLayout.LayoutParams chatTabLp = (LinearLayout.LayoutParams)chatTab.getLayoutParams();
			projTabLp.setMargins(sideMargin, 0, 0, 0);
			// The later tabs give up unreadW of their margin, which makes room for the unread dot
			// next to the tab before them.
			eventTabLp.setMargins(sideMargin-unreadW, 0, 0, 0);
			chatTabLp.setMargins(sideMargin-unreadW, 0, 0, 0);
			projTab.setLayoutParams(projTabLp);
			eventTab.setLayoutParams(eventTabLp);
			chatTab.setLayoutParams(chatTabLp);
			
			LinearLayout.LayoutParams tabLeftOffsetLp = (LinearLayout.LayoutParams)tabLine.getLayoutParams();
			tabLeftOffsetLp.width = tabWidth;
			// Places the underline under the initial tab; each tab step adds tabWidth+tabStep.
			tabLeftOffsetLp.setMargins(tabOffset+initialTab*(tabWidth+tabStep), 0, 0, 0);
			tabLine.setLayoutParams(tabLeftOffsetLp);
			
			// The strip stays hidden until the margins are set, so the unadjusted layout is never
			// shown.
			findViewById(R.id.ll_btns).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_lines).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches the pager to a fixed tab; the page-change listener updates the selection.
	 */
	public static class TabOnClickListener implements View.OnClickListener {
		private MessageActivity activity;
		private int tabIndex = 0;

		public TabOnClickListener(MessageActivity activity, int index) {
			this.activity = activity;
			this.tabIndex = index;
		}

		@Override
		public void onClick(View view) {
			this.activity.viewPager.setCurrentItem(this.tabIndex);
		}
	}
}
