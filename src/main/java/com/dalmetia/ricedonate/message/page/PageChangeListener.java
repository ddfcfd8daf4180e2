/*
 * On each page change, slides the message centre's tab underline from the old page's slot to the
 * new one, then records and selects the new page.
 */
package com.dalmetia.ricedonate.message.page;

import android.support.v4.view.ViewPager;
import android.view.animation.TranslateAnimation;

/**
 * Follows the message centre's pager: selects the tab of the page shown and slides the orange
 * underline under it.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
	private MessageActivity activity;

	PageChangeListener(MessageActivity activity, byte unused) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		// Distance between neighbouring tab slots. With tabWidth 100, tabStep 20 and initialTab 0,
		// going from page 0 to page 2 animates x from 0 to 240.
		int step = activity.tabWidth + activity.tabStep;
		// The underline's margin already puts it under initialTab, so moves are relative to it.
		TranslateAnimation animation = new TranslateAnimation(
				(activity.currentPage - activity.initialTab) * step,
				(position - activity.initialTab) * step, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(200);
		activity.tabLine.startAnimation(animation);
		// Updated only after the animation is built, because the old currentPage is the start
		// point of the move.
		activity.currentPage = position;
		activity.selectTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
