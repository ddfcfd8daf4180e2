/*
 * Feeds a fixed list of fragments to a view pager: the page count is the list size and each
 * position returns the fragment at that index.
 */
package com.dalmetia.ricedonate.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import com.dalmetia.ricedonate.app.MBaseFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
	private List<MBaseFragment> items;
	public MainPagerAdapter(FragmentManager fm, List<MBaseFragment> items) {
		super(fm);
		this.items = items;
	}


	@Override
	public int getCount() {
		return this.items == null ? 0 : items.size();
	}

	@Override
	public Fragment getItem(int position) {
		// A null or empty list yields no fragment, matching the count of 0 reported above.
		return (this.items != null && items.size() != 0) ? items.get(position) : null;
	}

}
