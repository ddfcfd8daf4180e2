/*
 * Lets a ScrollUpListener be attached to a ScrollView through setScrollUpListener. The two
 * constructors pass the context, the XML attributes and an optional default style straight to
 * ScrollView, so the view can be inflated from a layout file.
 */
package com.dalmetia.ricedonate.program.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.dalmetia.ricedonate.framework.widgets.ScrollUpListener;

public class DonateResultScrollView extends ScrollView {

	/**
	 * Holds the listener most recently passed to setScrollUpListener and is null until that call.
	 */
	private ScrollUpListener scrollUpListener;

	public DonateResultScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DonateResultScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// the listener is read but never notified
		ScrollUpListener listener = scrollUpListener;
	}

	public void setScrollUpListener(ScrollUpListener scrollUpListener) {
		this.scrollUpListener = scrollUpListener;
	}
}
