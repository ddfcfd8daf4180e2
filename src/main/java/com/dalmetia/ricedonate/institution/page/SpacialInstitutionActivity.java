/*
 * Shows a donor's page as two swipeable tabs, a web page fragment and a project list fragment,
 * with an underline that slides under the selected tab. onCreate takes the institution from
 * ProgramState, and initViews builds the pager. Tab clicks move the pager; the page-change
 * listener then animates the line and calls selectTab, which releases the other fragment and
 * refreshes the chosen one. The back button and the back key both step back through the web tab's
 * history before closing the page.
 */
package com.dalmetia.ricedonate.institution.page;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionInfo;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.program.model.ProgramState;

import java.util.ArrayList;

public class SpacialInstitutionActivity extends MBaseFragmentActivity implements View.OnClickListener {
		
	private Button backButton;
	private TextView tab1View;
	private TextView tab2View;
	private InstitutionInfo institution;
	private ViewPager viewPager;
	private ImageView tabLine;
	/**
	 * Index of the shown tab, 0 or 1; it is also where the line animation starts from.
	 */
	private int currentTab = 0;
	/**
	 * Half the screen width, one share for each of the two tabs.
	 */
	private int tabWidth;
	private ArrayList<MBaseFragment> fragments;
	
	public class TabOnClickListener implements View.OnClickListener {
		private int position = 0;
 
		public TabOnClickListener(int i) {
			position = i;
		}
		
		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(position);
		}
	}
	
	private void selectTab(int tab) {
		currentTab = tab;
		
		// The bound of 2 matches the two fragments added in initViews.
		for (int i = 0; i < 2; i++) {
			if (i != tab) {
				fragments.get(i).release();
			}
		}
		fragments.get(tab).refresh();
	}

	private void initViews(){
		
		backButton = (Button) findViewById(R.id.btn_back);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("资助方主页");
		backButton.setOnClickListener(this);
		
		tab1View = (TextView)findViewById(R.id.tv_tab1);
		tab2View = (TextView)findViewById(R.id.tv_tab2);
		// The second tab's label includes the institution's project_count.
		tab2View.setText("捐赠项目（" + institution.project_count +"）");
		tab1View.setOnClickListener(new TabOnClickListener(0));
		tab2View.setOnClickListener(new TabOnClickListener(1));

		tabLine = (ImageView) findViewById(R.id.tab_line);
		DisplayMetrics displayMetry = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetry);
		tabWidth = displayMetry.widthPixels / 2;
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		fragments = new ArrayList<MBaseFragment>();
		
		InstitutionWebPage donorFagment = new InstitutionWebPage();

		// Adding order sets the tab order: index 0 is the web page and 1 the project list, and
		// onClick and onKeyDown cast index 0 to InstitutionWebPage.
		fragments.add(donorFagment);

		SpacialInstitutionProjectList projectList = new SpacialInstitutionProjectList();

		fragments.add(projectList);
		
		MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			// On the web tab with history, this steps back a page; on the list tab or with no
			// history, it closes the activity.
			if (currentTab == 0 && ((InstitutionWebPage) fragments.get(0)).getWebView().canGoBack()) {
				((InstitutionWebPage) fragments.get(0)).goBack();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spacial_institution_activity);
		
		institution =  ProgramState.institutionInfo;
		
		initViews();
	}
	
	// 页面滑动监听事件
	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position < 2) {
				// Slides the line from the old tab's x to the new tab's x. A 1080-pixel screen
				// gives a tabWidth of 540, so a move from tab 0 to tab 1 goes from 0 to 540.
				// currentTab must still hold the old tab at this point, which is why selectTab
				// runs afterwards.
				Animation animation = new TranslateAnimation(currentTab * tabWidth, position * tabWidth, 0, 0);
				// Keeps the line at its end position, because the animation does not move the view
				// itself.
				animation.setFillAfter(true);
				animation.setDuration(200);
				tabLine.startAnimation(animation);

				selectTab(position);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The check and its outcome match the back button in onClick, so both routes behave
			// the same.
			if (((InstitutionWebPage) fragments.get(0)).getWebView().canGoBack() && currentTab == 0) {
				((InstitutionWebPage) fragments.get(0)).goBack();
			} else {
				finish();
			}
			return true;
		}
		// Only the back key is consumed here; other keys go to the system.
		return super.onKeyDown(keyCode, event);

	}
	
	}
