/*
 * A single stateless static helper. The returned height comes from the view's own content and
 * padding alone, because neither axis is limited; any fixed size in its layout params does not cap
 * it.
 */
package com.dalmetia.ricedonate.framework.widgets.pickerview;

import android.view.View;

/**
 * Measures a view before it is laid out, so the wheel pickers can size their rows from the first
 * item: the view is measured with no size limit and its wanted height is returned.
 */
public class ViewMeasureUtil {

	public static int getMeasuredHeight(View view) {
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredHeight();
	}
}
