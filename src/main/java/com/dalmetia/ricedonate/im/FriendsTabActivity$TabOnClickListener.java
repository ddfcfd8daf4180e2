package com.dalmetia.ricedonate.im;

import android.view.View;

/** Tab点击事件实现器（可多用） */
public class FriendsTabActivity$TabOnClickListener implements View.OnClickListener {
	/**
	 * Page index passed to the activity's ViewPager. Selecting the page fires onPageSelected,
	 * which calls selectTab.
	 */
	private int index = 0;
	private FriendsTabActivity activity;

	public FriendsTabActivity$TabOnClickListener(FriendsTabActivity activity, int i) {
		this.activity = activity;
		index = i;
	}

	@Override
	public void onClick(View arg0) {
		activity.viewPager.setCurrentItem(index);
	}
}
