/*
 * A ScrollView that forwards each scroll change to one optional listener and keeps the latest
 * offsets in the public fields scrollX and scrollY.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObserveScrollView extends ScrollView {

	public int scrollX = 0;
	public int scrollY = 0;
	private ScrollListener scrollListener = null;

	public ObserveScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ObserveScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObserveScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// The listener runs before the fields update, so inside onScrolled scrollX and scrollY
		// still hold the offsets from the previous call.
		if (null != scrollListener)
			scrollListener.onScrolled(l, t, oldl, oldt);

		scrollX = l;
		scrollY = t;
	}

	public interface ScrollListener {
		void onScrolled(int l, int t, int oldl, int oldt);
	}

	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setScrollListener(ScrollListener listener) {
		scrollListener = listener;
	}
}
