/*
 * A ScrollView that forwards each new vertical scroll position to up to two optional listeners, a
 * ScrollListener and an OffsetListener. Both receive the same value, and either may be left null.
 */
package com.dalmetia.ricedonate.im.mainpage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class UserMainChildrenScrollView extends ScrollView {

	private ScrollListener scrollListener;
	private OffsetListener offsetListener=null;
	
	public UserMainChildrenScrollView(Context context) {
		super(context);
	}

	public UserMainChildrenScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserMainChildrenScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The parent runs first. The listeners are then called in a fixed order: the scroll
		// listener before the offset listener.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener!=null)
		{
			// t is the new top scroll position. Horizontal and old positions are not passed on.
			scrollListener.onScrolled(t);
		}
		if (offsetListener!=null)
		{
			offsetListener.onOffsetChanged(t);
		}
	}

	/**
	 * Passing null to either setter stops notifications to that listener.
	 */
	public void setCscListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public void setSListener(OffsetListener offsetListener) {
		this.offsetListener = offsetListener;
	}

}
