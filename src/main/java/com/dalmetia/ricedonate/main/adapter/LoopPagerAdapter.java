/*
 * Pager adapter over a fixed list of prebuilt views: each page is the view at that index, and
 * destroyItem leaves pages attached to the pager.
 */
package com.dalmetia.ricedonate.main.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class LoopPagerAdapter extends PagerAdapter {

	private List<View> viewItems;

	public LoopPagerAdapter(List<View> items) {
		viewItems = items;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public int getCount() {
		return viewItems.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view still attached to an earlier parent, which is cast to ViewPager, must be detached
		// first, because adding a view that already has a parent throws.
		if (viewItems.get(position % viewItems.size()).getParent() != null) {
			((ViewPager) viewItems.get(position % viewItems.size()).getParent()).removeView(viewItems.get(position % viewItems.size()));
		}
		((ViewPager) container).addView(viewItems.get(position % viewItems.size()), 0);
		return viewItems.get(position % viewItems.size());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
