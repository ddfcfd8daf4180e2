/*
 * Hosts two FriendsPage fragments in a ViewPager, with two text tabs and a sliding indicator line
 * above them. Clicking a tab moves the pager, and the pager's page-selected callback runs
 * selectTab. selectTab recolours the tabs, moves the line and tells each fragment whether it is
 * selected. onCreate needs a non-empty user id extra and finishes with a toast without one. Tab
 * geometry is computed from the screen width before the first selectTab call. The right button
 * opens InviteActivity.
 */
package com.dalmetia.ricedonate.im;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.main.adapter.TabPagerAdapter;

import java.util.ArrayList;

public class FriendsTabActivity extends FragmentActivity implements View.OnClickListener {

	ViewPager viewPager;
	ImageView tabLine;
	/**
	 * Indicator and tab widths are pixels converted from 44dp and 80dp in onCreate; tabGap is each
	 * of the three equal gaps left when two tabs share the screen width.
	 */
	int lineWidth;
	int tabGap;
	int tabWidth;
	/** 两个TAB */
	TextView friendTab, monthTab;
	private ArrayList fragments;
	TextView[] tabViews = new TextView[2];
	int currentTab = 0;
	private ColorStateList tabNormalColors;

	private String uid;
	private boolean showFollow = true;
	private boolean showMyself;
	private String userId;

	/** 手势滑动实现器（可多用） */
	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			selectTab(arg0);
		}
	};

	/** TAB切换指定效果 */
	private void selectTab(int index) {
		// Only two tabs exist, so a larger index is ignored.
		if (index < 2) {
			for (int i = 0; i < 2; ++i) {
				// Unselected tabs get back the normal colours captured from the friend tab in
				// onCreate.
				if (i != index && tabNormalColors != null) {
					tabViews[i].setTextColor(tabNormalColors);
				}
			}
			tabViews[index].setTextColor(getResources().getColor(R.color.tv_tab_focus));

			LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
			lineParams.width = lineWidth;
			// The indicator is centred under the selected tab slot: e.g. screen 1080px, tabWidth 240,
			// lineWidth 132 gives tabGap (1080-480)/3 = 200 and start = 200 + 54 = 254 for the first
			// tab; each later tab adds tabWidth + tabGap.
			int start = tabGap + index * (tabWidth + tabGap) + (tabWidth - lineWidth) / 2;
			int end = start + lineWidth;
			lineParams.setMargins(start, 0, end, 0);
			tabLine.setLayoutParams(lineParams);

			updateFragments(index);
		}
	}

	/**
	 * Records the current tab, calls onUnselected on the other fragment and then onSelected on the
	 * chosen one; fragments must hold BaseFragment instances in tab order.
	 */
	final void updateFragments(int index) {
		currentTab = index;
		for (int i = 0; i < 2; ++i) {
			if (i != index) {
				BaseFragment fragment = (BaseFragment) fragments.get(i);
				fragment.onUnselected();
			}
		}

		BaseFragment fragment = (BaseFragment) fragments.get(index);
		fragment.onSelected();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:{
			finish();
			break;
		}
		case R.id.btn_right:{
			Intent intent = new Intent(FriendsTabActivity.this, InviteActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_tab_page);
		Intent intent = getIntent();
		// An explicit uid extra overrides the logged-in account's uid.
		if (intent.hasExtra("uid")) {
			uid = intent.getStringExtra("uid");
		} else {
			uid = AccountManager.getInstance().getUid();
		}
		boolean isInit = false;
		if (intent.hasExtra("intent_key_userid")) {
			this.userId = intent.getStringExtra("intent_key_userid");
			showFollow = intent.getBooleanExtra("intent_key_is_show_follow", true);
			showMyself = intent.getBooleanExtra("intent_key_is_show_myself", false);
			if (!TextUtils.isEmpty(userId)) {
				isInit = true;
			}
		}
		// Without a non-empty intent_key_userid the pages cannot be built, so it shows an error
		// toast and finishes before any view setup.
		if (!isInit) {
			ToastHelper.showToast(this, "抱歉，参数错误", false);
			finish();
			return;
		}
		tabLine = (ImageView) findViewById(R.id.tab_line); //tab控制线条  
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		this.lineWidth = ToastHelper.dip2px(this, 44f);
		this.tabWidth = ToastHelper.dip2px(this, 80f);
		// Example: a 720px screen with tabWidth 160 gives (720-320)/3 = 133px per gap after
		// integer division.
		this.tabGap = (displayMetrics.widthPixels - tabWidth * 2) / 3;

		((TextView)findViewById(R.id.title)).setText("好友");
		this.findViewById(R.id.btn_right).setOnClickListener(this);
		((ImageButton)findViewById(R.id.btn_right)).setImageResource(R.drawable.ic_add_friend);
		// The add-friend button is made visible only when showMyself is set; otherwise it keeps
		// the visibility from the layout.
		if (showMyself){
			findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		}
		
		friendTab = (TextView) findViewById(R.id.tv_friend);
		monthTab = (TextView) findViewById(R.id.tv_month);
		friendTab.setOnClickListener(new FriendsTabActivity$TabOnClickListener(this, 0)); //绑定切换监听事件
		monthTab.setOnClickListener(new FriendsTabActivity$TabOnClickListener(this, 1)); //绑定切换监听事件
		this.tabViews[0] = friendTab;
		this.tabViews[1] = monthTab;
		// Read before any tab is selected, so it holds the layout's normal colours rather than the
		// focus colour.
		tabNormalColors = friendTab.getTextColors();
		findViewById(R.id.btn_back).setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		fragments = new ArrayList();
		// 按顺序初始化Fragment
		FriendsPage friendFragment = new FriendsPage();
		FriendsPage concernFragment = new FriendsPage();
		// Fragments are added in index order: position 0 is the type-0 page and position 1 the
		// type-1 page, matching the indices the tab listeners pass.
		friendFragment.setTabType(0);
		FriendsPage.noOp();
		friendFragment.setUserId(userId);
		friendFragment.isVisibleToUser = showMyself;
		fragments.add(friendFragment);
		
		concernFragment.setTabType(1);
		FriendsPage.noOp();
		concernFragment.setUserId(userId);
		concernFragment.isVisibleToUser = showMyself;
		fragments.add(concernFragment);

		viewPager
				.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
		// Registered before the initial selection, so the setCurrentItem below also reports
		// through selectTab.
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
		if (showFollow) {
			// 初始化指定TAB
			selectTab(0);
		} else {
			// selectTab(1) styles the tabs at once; setCurrentItem then moves the pager off page
			// 0, and its page-selected callback runs selectTab(1) a second time.
			selectTab(1);
			viewPager.setCurrentItem(1);
		}
	}

}
