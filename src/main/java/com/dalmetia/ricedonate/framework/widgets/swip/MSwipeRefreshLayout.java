/*
 * Adds no behaviour to SwipeRefreshLayout; the two constructors are the ones needed for creating
 * it in code and for inflating it from XML.
 */
package com.dalmetia.ricedonate.framework.widgets.swip;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container: the support SwipeRefreshLayout, usable from layouts under
 * this name. Pages implement SwipeRefreshLayout.OnRefreshListener and call setRefreshing(false)
 * when their reload ends.
 */
public class MSwipeRefreshLayout extends SwipeRefreshLayout {

	public MSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
