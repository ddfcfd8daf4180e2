/*
 * A ViewPager whose swiping can be switched off. While scrollEnabled is false, both touch hooks
 * return false, so the pager neither takes touches from its pages nor pages on drag. The other
 * overrides only pass through to ViewPager.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageViewPager extends ViewPager {
	private boolean scrollEnabled = true;// 是否允许左右滑动

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {			
		// Returning false here leaves the gesture with the child page.
		if(!scrollEnabled)
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!scrollEnabled)
			return false;
		else
			return super.onTouchEvent(ev);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);		

	}

	// 设置是否允许左右滑动
	public void setScrollble(boolean flag){
		// Takes effect from the next touch event.
		scrollEnabled = flag;
	}
}
