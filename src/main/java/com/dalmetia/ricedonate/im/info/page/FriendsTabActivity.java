/*
 * Shows two FriendsPage fragments in a pager for the user id passed in the launching Intent, with
 * two text tabs and an underline image that follows the selected page. onCreate checks the extras,
 * then must run initDimensions, initViews and initPager in that order, because the first highlight
 * needs the tab sizes, the tab array and the pages. Tab clicks only move the pager; the
 * page-change listener recolours the tabs, slides the underline and, through setCurrentPage,
 * releases the other page and refreshes the shown one.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;

public class FriendsTabActivity extends FragmentActivity implements View.OnClickListener {
	
	private ArrayList<MBaseFragment> pages;
	private ViewPager viewPager;
	private String userId;
	
	private ImageView tabLine;
	/**
	 * Indexed by pager position, so it must hold the tabs in the same order as the pages list.
	 */
	private TextView[] tabViews = new TextView[2];
	private TextView friendTab;
	private TextView monthTab;
	private int tabWidth;
	private int tabGap;
	private int tabSideMargin;

	/**
	 * Records where the underline currently sits; onPageSelected reads it as the start of its
	 * slide before updating it.
	 */
	private int currentPage = 0;
	/**
	 * Chooses the first selected tab: true opens on page 0, false on page 1.
	 */
	private boolean showFollow = true;
	/**
	 * Shows the invite button and is passed on to both pages as isSelfPage.
	 */
	private boolean showMyself = false;

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("好友");
		findViewById(R.id.btn_right).setOnClickListener(this);
		((ImageButton)findViewById(R.id.btn_right)).setImageResource(R.drawable.ic_add_friend);

		if (showMyself) {
			findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_right).setVisibility(View.GONE);
		}

		friendTab = (TextView) findViewById(R.id.tv_friend);
		monthTab = (TextView) findViewById(R.id.tv_month);
		friendTab.setOnClickListener(new TabOnClickListener(0));
		monthTab.setOnClickListener(new TabOnClickListener(1));
		
		tabViews[0] = friendTab;
		tabViews[1] = monthTab;
	}

	private void highlightTab(int pos) {
		// Only two tabs exist, so larger positions are ignored.
		if (pos < 2) {
			tabViews[pos].setTextColor(getResources().getColor(R.color.orange1));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
			params.width = tabWidth;
			// the line is laid out under the first tab; other tabs are reached by translation
			int offset = 0 * tabSideMargin + (tabSideMargin - tabWidth) / 2;
			int margin = tabGap * 1 + offset;
			params.setMargins(margin, 0, margin + tabWidth, 0);
			tabLine.setLayoutParams(params);
			setCurrentPage(pos);
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position < 2) {
				monthTab.setTextColor(getResources().getColor(R.color.gray3));
				friendTab.setTextColor(getResources().getColor(R.color.gray3));
				tabViews[position].setTextColor(getResources().getColor(R.color.orange1));
				// Each tab is tabGap + tabSideMargin pixels from the next, 440 px in the example
				// above, so moving from page 0 to 1 slides the line from 0 to 440.
				Animation animation = new TranslateAnimation((tabGap+tabSideMargin) * currentPage, (tabGap+tabSideMargin) * position, 0, 0);
				// The layout still places the line under the first tab, so the line has to stay
				// where the animation ends.
				animation.setFillAfter(true);
				animation.setDuration(200);
				tabLine.startAnimation(animation);
				// Called after the animation is built, because the slide starts from the old
				// currentPage.
				setCurrentPage(position);
			}
		}
	}
	
	private void initPager() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pages = new ArrayList<MBaseFragment>();
		FriendsPage friendPage = new FriendsPage();
		FriendsPage monthPage = new FriendsPage();
		
		friendPage.setLoadMode(0);
		friendPage.setTargetUid(userId);
		friendPage.isSelfPage = this.showMyself;
		pages.add(friendPage);
		
		monthPage.setLoadMode(1);
		monthPage.setTargetUid(userId);
		monthPage.isSelfPage = this.showMyself;
		pages.add(monthPage);
		
		MainPagerAdapter viewpagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), pages);
		viewPager.setAdapter(viewpagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		if (showFollow){
			highlightTab(0);
		}else{
			highlightTab(1);
			// Selecting page 1 lets the page-change listener place the underline under the second
			// tab; currentPage is already 1, so the slide starts and ends there.
			viewPager.setCurrentItem(1);
		}
	}

	private void setCurrentPage(int index){
		currentPage = index;
		for(int i=0; i<2; i++){
			// Releases every page that is not shown, so only the selected page stays loaded and
			// refreshed.
			if(i!=index){
				pages.get(i).release();	
			}
		}
		pages.get(index).refresh();
	}
	
	private void initDimensions() {
		tabLine = (ImageView) findViewById(R.id.tab_line);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		tabWidth = DensityUtil.dip2px(44.0F);
		tabSideMargin = DensityUtil.dip2px(80.0F);
		// Splits the width left after the two side margins into three equal gaps, e.g. (1080 - 2 *
		// 240) / 3 = 200.
		tabGap = (displayMetrics.widthPixels - tabSideMargin * 2) / 3;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: {
			finish();
			break;
		}
		case R.id.btn_right:{
			Intent intent = new Intent(this,InviteActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		}
		}
	}
	
	public class TabOnClickListener implements View.OnClickListener {
		
		private int index = 0;
		
		public TabOnClickListener(int i) {
			index = i;
		}
		
		@Override
		public void onClick(View v) {
			// Only moves the pager; recolouring and the underline are handled by onPageSelected.
			viewPager.setCurrentItem(index);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_tab_page);

		boolean lHasIntentValue = true;
		Intent lIntent = getIntent();
		if (lIntent.hasExtra("intent_key_userid")) {
			userId = lIntent.getStringExtra("intent_key_userid");
			showFollow = lIntent.getBooleanExtra("intent_key_is_show_follow", true);
			showMyself = lIntent.getBooleanExtra("intent_key_is_show_myself", false);
			// A user id that is present but empty counts as missing.
			lHasIntentValue = !TextUtils.isEmpty(userId);
		} else {
			lHasIntentValue = false;
		}

		if(!lHasIntentValue){
			// The activity closes after the toast, without building any views.
			ToastUtil.showMessage("抱歉，参数错误");
			finish();
		}else{
			initDimensions();
			initViews();
			initPager();
		}
	}
}
