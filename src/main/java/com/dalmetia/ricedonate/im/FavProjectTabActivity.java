/*
 * Hosts two favourites-list fragments in a ViewPager under two tab labels: tab 0 loads ongoing
 * projects and tab 1 loads donated ones, both for the same user. onCreate reads the user and the
 * donated count, works out where the tab indicator line sits, builds the pages and selects tab 0.
 * selectTab tells the chosen page it is shown and every other page that it is hidden, which is
 * what lets each page send its first request lazily.
 */
package com.dalmetia.ricedonate.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.main.adapter.TabPagerAdapter;

import java.util.ArrayList;

public class FavProjectTabActivity extends FragmentActivity implements View.OnClickListener {
	ViewPager viewPager;
	TextView ongoingTab, finishedTab;
	
	ImageView tabLine;
	
	private String userId;
	
	private ArrayList pages;

	/**
	 * Indicator geometry in pixels: tabWidth is the line width, edgePadding is the 80 dp value,
	 * and tabSpacing is a third of the width left after both paddings.
	 */
	int tabWidth;
	int tabSpacing; 
	int edgePadding;
	
	TextView[] tabViews = new TextView[2];
	
	int currentTab = 0;
	/**
	 * Hides every page except newIndex, then shows newIndex; the loop bound 2 matches the two
	 * pages built in onCreate.
	 */
	final void selectTab(int newIndex) {
		currentTab = newIndex;
		for (int i = 0; i < 2; i++) {
			if (i == newIndex) continue;
			BaseFragment page = (BaseFragment) pages.get(i);
			page.onPageHide();
		}
		BaseFragment newPage = (BaseFragment) pages.get(newIndex);
		newPage.onPageShow();
	}

	private int donatedCount = 0;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
	    super.onCreate(bundle);
	    setContentView(R.layout.fav_tab_page);

	    Intent intent = getIntent();

	    if (intent.hasExtra("uid")){
	    	userId = intent.getStringExtra("uid");
	    }else{
	    	userId = AccountManager.getInstance().getUid();
	    }
	    // Only used for the title; it does not limit how many projects are loaded.
	    donatedCount = intent.getIntExtra("donate_project_donated_num", 0);
	    
	    
	    tabLine = (ImageView) findViewById(R.id.tab_line);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		tabWidth = ToastHelper.dpToPx(this, 44.0F);
		edgePadding = ToastHelper.dpToPx(this, 80.0F);
		
		// Example: with a 1080 px screen and edgePadding of 240 px, tabSpacing is (1080 - 480) / 3
		// = 200.
		tabSpacing = (dm.widthPixels - edgePadding * 2) / 3;
		
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(""+donatedCount +" 个已捐项目");
		
		ongoingTab = (TextView) findViewById(R.id.tv_ongoing);
		finishedTab = (TextView) findViewById(R.id.tv_finished);

		
		ongoingTab.setOnClickListener(new FavProjectTabActivity$TabOnClickListener(this, 0));
		finishedTab.setOnClickListener(new FavProjectTabActivity$TabOnClickListener(this, 1));

		tabViews[0] = ongoingTab;
		tabViews[1] = finishedTab;

		findViewById(R.id.btn_back).setOnClickListener(this);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	
	    pages = new ArrayList();
	    
	    FavProjectPage first = new FavProjectPage();
		FavProjectPage second = new FavProjectPage();
		
		// Both pages must get their type and user before the pager shows them, because their first
		// loadMore reads both.
		first.setTabType(0);
		first.setUserId(userId);
		
		pages.add(first);
		
		second.setTabType(1);
		second.setUserId(userId);
		
		pages.add(second);
	    
		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), pages));
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this, (byte) 0));
		
	    
	    tabViews[0].setTextColor(getResources().getColor(R.color.tv_tab_focus));
	    
	    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
		params.width = tabWidth;
		// Continuing the example with tabWidth 132 px gives marginLeft = 200 + (240 - 132) / 2 =
		// 254 and a right margin of 254 + 132 = 386.
		int marginLeft = tabSpacing + (edgePadding - tabWidth) / 2;
		params.setMargins(marginLeft,0,marginLeft+tabWidth,0);
		tabLine.setLayoutParams(params);
		
		// Called directly because setting the adapter does not call the page-change listener for
		// the starting page; without it, the first tab would never send its first request.
		selectTab(0);
	}


	
}
