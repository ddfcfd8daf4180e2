/*
 * An activity that shows a user's donated projects in two swipeable pages, ongoing and finished,
 * under a title holding the donated count. onCreate takes the uid and count from the intent, then
 * must run initLayout, initTabs and initViewPager in that order, because selectTab(0) at the end
 * of initViewPager uses the measured widths and the filled tabs array. A tab click only moves the
 * ViewPager, and the page-change listener then recolours the tabs, slides the indicator line and
 * calls setCurrentPage. currentIndex holds the page the indicator last sat on.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;

public class FavProjectTabActivity extends FragmentActivity implements View.OnClickListener {
	private ImageView tabLine; // 标签下方的指示线
	private int tabWidth;
	private int sideMargin;
	private int gap;
	private ViewPager viewPager;
	private ArrayList<MBaseFragment> fragments;
	private TextView ongoingTab;
	private TextView finishedTab;
	private TextView[] tabs = new TextView[2];
	private int currentIndex = 0;
	private String uid; 
	private int donatedCount = 0;
	
	private void initTabs() {
		TextView title= (TextView) this.findViewById(R.id.title); 
		title.setText(donatedCount + " 个已捐项目"); 

		ongoingTab = (TextView) findViewById(R.id.tv_ongoing);
		finishedTab = (TextView) findViewById(R.id.tv_finished);
		ongoingTab.setOnClickListener(new TabOnClickListener(0));
		finishedTab.setOnClickListener(new TabOnClickListener(1));
		
		tabs[0] = ongoingTab;
		tabs[1] = finishedTab;
	}

	private void selectTab (int tab) {
		if (tab < 2) {
			tabs[tab].setTextColor(getResources().getColor(R.color.orange1));
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLine
					.getLayoutParams();
			layoutParams.width = tabWidth;
			// Places the line centred under the chosen tab. For example, with tabWidth 90,
			// sideMargin 240 and gap 200, tab 0 gives 200 + 0 + 75 = 275 and tab 1 gives 400 + 240
			// + 75 = 715.
			int left = gap * (tab + 1) + sideMargin * tab + (sideMargin - tabWidth) / 2;
			layoutParams.setMargins(left, 0, left + tabWidth, 0);
			tabLine.setLayoutParams(layoutParams);
			
			setCurrentPage(tab);
		}
	}
	
	private void initViewPager () {
		super.findViewById(R.id.btn_back).setOnClickListener(this);
		
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		fragments = new ArrayList<MBaseFragment>();
		
		// Both pages are the same fragment type and differ only by status: 0 for the first tab and
		// 1 for the second.
		FavProjectPage ful = new FavProjectPage();
		FavProjectPage fop = new FavProjectPage();
		ful.setProjectStatus(0); 
		ful.setUid(uid);
		fragments.add(ful);
		
		fop.setProjectStatus(1);
		fop.setUid(uid);
		fragments.add(fop);
		
		MainPagerAdapter fragmentAdapter=new MainPagerAdapter(super.getSupportFragmentManager(), fragments);
		viewPager.setAdapter(fragmentAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		selectTab(0);
	}
	
	/**
	 * Releases every page but the chosen one and then refreshes the chosen one, so only the
	 * visible page is kept loaded.
	 */
	private void setCurrentPage(int currentPage) {
		this.currentIndex = currentPage;
		for (int i=0; i<2; ++i) {
			if (i != currentPage) {
				fragments.get(i).release();
			}
		}
		fragments.get(currentPage).refresh();
	}
	
	private void initLayout() {
		tabLine = (ImageView) findViewById(R.id.tab_line);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		tabWidth = DensityUtil.dpToPx(30.0f);
		sideMargin = DensityUtil.dpToPx(80.0f);
		int width = dm.widthPixels;
		// Splits the width left after two side margins into three equal gaps, so a 1080 wide
		// screen with margins of 240 gives a gap of 200.
		gap = (width - sideMargin * 2) / 3;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_tab_page);
		
		Intent intent = getIntent();
		
		// Shows another user's projects when a uid is passed, and falls back to the signed-in
		// account otherwise.
		if (intent.hasExtra("uid")) {
			uid = intent.getStringExtra("uid");
		} else {
			uid = AccountManager.getInstance().getUid();
		}
		 
		// The count is only used for the title and is 0 when the extra is absent.
		donatedCount = intent.getIntExtra("donate_project_donated_num", 0);
		
		initLayout();
		initTabs();
		initViewPager();
		
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			if (index < 2) {
				ongoingTab.setTextColor(getResources().getColor(R.color.gray3));
				finishedTab.setTextColor(getResources().getColor(R.color.gray3));
				tabs[index].setTextColor(getResources().getColor(R.color.orange1));

				// Offsets are relative to the line's laid-out spot, so moving from page 0 to page
				// 1 slides it by gap + sideMargin. currentIndex still holds the old page here,
				// because setCurrentPage runs afterwards.
				Animation animation = new TranslateAnimation(
						(gap + sideMargin) * currentIndex, (gap + sideMargin) * index,
						0, 0);
				// The layout params are never moved on a swipe, so the line would jump back
				// without fill-after.
				animation.setFillAfter(true);
				animation.setDuration(200);
				tabLine.startAnimation(animation);
				
				setCurrentPage(index);
			}
		}
	}
	
	public class TabOnClickListener implements View.OnClickListener {
		private int index = 0;

		public TabOnClickListener (int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// Only changes the page, and the page-change listener then does the recolouring and
			// the reloading.
			viewPager.setCurrentItem(index);
		}
	}
}
