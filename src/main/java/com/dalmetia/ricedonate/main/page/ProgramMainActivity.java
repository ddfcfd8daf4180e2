/*
 * On create it drops the cached project lists if needRefresh was set, puts three pages in a
 * ViewPager whose tab titles follow page changes, wires up the bottom bar and starts an update
 * check. Each page change releases the two hidden pages and refreshes the one shown.
 * MainNavigator.s_programReuseTask is true while this activity lives and is cleared in onDestroy.
 * onNewIntent and onResume keep the bottom bar's red dots current, and onResume opens the welcome
 * screen when MainNavigator.homeExitPending is set.
 */
package com.dalmetia.ricedonate.main.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.main.page.program.ProgramFinishedPage;
import com.dalmetia.ricedonate.main.page.program.ProgramOngoingPage;
import com.dalmetia.ricedonate.main.page.program.ProgramSelectedPage;
import com.dalmetia.ricedonate.main.page.search.SearchActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab 1 "项目" of the bottom bar: the featured, ongoing and finished project lists in a pager
 * under three tab titles, a search entry, and the bottom bar that switches to the other tabs.
 */
public class ProgramMainActivity extends MBaseFragmentActivity implements View.OnClickListener {

	/** Set after a new account signs in: the project lists cached for the last account are dropped. */
	public static boolean needRefresh = false;

	/** Lets a page send the user to another page of this screen (0 featured, 1 ongoing, 2 finished). */
	public interface TabSwitcher {
		void switchTab(int index);
	}

	private ViewPager viewPager;
	private List<MBaseFragment> pages;
	/**
	 * Tab titles, indexed like the pages: 0 featured, 1 ongoing, 2 finished.
	 */
	private TextView[] tabs = new TextView[3];
	/**
	 * Index of the last page selected, updated by selectTab.
	 */
	private int currentTab = 0;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first press
	 * always shows it.
	 */
	private long lastBackPressTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_main_activity);

		// Cleared before the pages are built, so they find the cache empty instead of holding the
		// last account's lists.
		if (needRefresh) {
			needRefresh = false;
			ProgramState.programItems = null;
			ProgramState.activityItems = null;
		}

		initTabs();
		initBottomBar();

		MainNavigator.s_programReuseTask = true;

		// Checks for a newer app version each time this screen is created.
		new UpdateChecker(this).checkUpdate(true);
	}

	private void initTabs() {
		findViewById(R.id.iv_search).setOnClickListener(this);

		tabs[0] = (TextView) findViewById(R.id.tv_tab_selected);
		tabs[1] = (TextView) findViewById(R.id.tv_tab_ongoing);
		tabs[2] = (TextView) findViewById(R.id.tv_tab_finished);
		for (int i = 0; i < tabs.length; i++) {
			// Copied into a final local so each click listener keeps its own index.
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only moves the pager; colouring and refreshing follow from onPageSelected.
					viewPager.setCurrentItem(index);
				}
			});
		}

		ProgramSelectedPage selectedPage = new ProgramSelectedPage();
		// Only the featured page gets a switcher, so it can jump to the ongoing or finished list.
		selectedPage.setTabListener(new TabSwitcher() {
			@Override
			public void switchTab(int index) {
				viewPager.setCurrentItem(index);
			}
		});
		pages = new ArrayList<MBaseFragment>();
		pages.add(selectedPage);
		pages.add(new ProgramOngoingPage());
		pages.add(new ProgramFinishedPage());

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// A limit of 2 keeps all three pages alive, so swiping never recreates one; selectTab
		// handles release and refresh instead.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), pages));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// onPageSelected is not called for the page shown at start, so tab 0 is coloured here and
		// its refresh is not triggered.
		highlightTab(0);
	}

	private void highlightTab(int tab) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(getResources().getColor(i == tab ? R.color.orange1 : R.color.gray3));
		}
	}

	/** Colours the chosen title, releases the other pages and refreshes the chosen one. */
	private void selectTab(int tab) {
		currentTab = tab;
		highlightTab(tab);
		for (int i = 0; i < pages.size(); i++) {
			if (i != tab) {
				// Every page except the chosen one is released on each change.
				pages.get(i).release();
			}
		}
		pages.get(tab).refresh();
	}

	private void initBottomBar() {
		((ImageView) findViewById(R.id.btn_1)).setImageResource(R.drawable.bottom_bar_program_click);
		((TextView) findViewById(R.id.tv_1)).setTextColor(getResources().getColor(R.color.orange1));
		findViewById(R.id.rl_btn_2).setOnClickListener(this);
		findViewById(R.id.rl_btn_3).setOnClickListener(this);
		findViewById(R.id.rl_btn_4).setOnClickListener(this);
	}

	private void updateRedDot() {
		// Dot 3 reflects recent unread items; dot 4 also lights when UpdateChecker wants a prompt
		// on the more tab.
		if (UnreadManager.getInstance().hasRecentUnread()) {
			findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
		}
		if (UpdateChecker.shouldShowMorePrompt() || UnreadManager.getInstance().hasMytabUnread()) {
			findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// No transition animation when this existing screen is brought forward again.
		overridePendingTransition(0, 0);
		// Asks for fresh unread counts, then sets the dots from what UnreadManager holds.
		UnreadManager.getInstance().fetchUnreadCounts();
		updateRedDot();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MainNavigator.homeExitPending) {
			MainNavigator.openWelcome(this);
		}
		updateRedDot();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared here because onCreate set it for the life of this screen.
		MainNavigator.s_programReuseTask = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: a first press shows a toast, a second one within 3 s goes home.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: presses at 10.0 s and 12.5 s go home; a press at 14.0 s after one at 10.0 s
			// only shows the toast again.
			if (System.currentTimeMillis() - lastBackPressTime > 3000) {
				ToastUtil.showMessage(R.string.back_exit_toast);
				// Only the toast path updates the time, so a home press does not restart the
				// window.
				lastBackPressTime = System.currentTimeMillis();
			} else {
				MainNavigator.goHome(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_btn_2:
			case R.id.rl_btn_3:
			case R.id.rl_btn_4:
				// All three other tabs go through one call; MainNavigator tells them apart by the
				// clicked id.
				MainNavigator.openTab(this, v.getId());
				break;
			case R.id.iv_search:
				startActivity(new Intent(this, SearchActivity.class));
				break;
			default:
				break;
		}
	}
}
