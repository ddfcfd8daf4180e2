/*
 * Shows a swipeable series of full-page backgrounds, one per entry in backgroundIds, and closes
 * when the last page is tapped or back is pressed. initPages inflates every page up front and
 * hands the list to PageAdapter, which adds and removes those same view instances as the pager
 * asks for them.
 */
package com.dalmetia.ricedonate.welcome;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class GuidePage extends MBaseActivity {
	private ViewPager viewPager;		// 左右翻页视图
	
	/**
	 * Each entry becomes one page background; with this empty array, the loop adds nothing, view
	 * stays null and the pager gets zero pages.
	 */
	private static int[] backgroundIds = new int[0];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page);
		
		initPages();
	}
	
	private void initPages() {
		this.viewPager = (ViewPager) findViewById(R.id.vPager);	
		
		List<View> pageViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		
		View view = null;
		for (int i = 0; i < backgroundIds.length; ++i) {
			view = inflater.inflate(R.layout.guide_base_page, null);
			view.setBackgroundResource(backgroundIds[i]);
			pageViews.add(view);
		}
		// 没有页面时不设置点击
		if (view != null) {
			// Only the last inflated page gets the listener, because view holds that page when the
			// loop ends.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					exitPage();
				}
			});
		}
		
		viewPager.setAdapter(new PageAdapter(pageViews));
		viewPager.setCurrentItem(0);	
	}
	
	private void exitPage() {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back also goes through exitPage, so both ways out share one path.
		exitPage();
	}
	
	/**
	 * Each prebuilt view is its own key object, matched by identity in isViewFromObject, and
	 * destroyItem leaves the list intact for reuse.
	 */
	public class PageAdapter extends PagerAdapter {
		private List<View> pageViews;

		public PageAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(this.pageViews.get(position));
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
