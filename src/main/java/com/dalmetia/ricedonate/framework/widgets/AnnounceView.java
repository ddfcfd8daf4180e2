/*
 * Shows a vertical stack of announcement rows, one ViewSwitcher per adapter slot, and swaps every
 * row to new content at once with a slide animation. setAdapter must run before
 * showNextAnnouncements: it builds the switchers, giving each a bound visible view and an unbound
 * spare view. showNextAnnouncements later fills each spare through the adapter and flips all rows.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.dalmetia.ricedonate.R;

public class AnnounceView extends LinearLayout {
	AnnounceAdapter adapter;
	
	/**
	 * Index i in this array is the adapter position passed to bindView.
	 */
	ViewSwitcher[] switchers;
	
	private Animation outAnimation;
	private Animation inAnimation;
	
	public AnnounceView(Context context) {
		super(context);
	}
	
	public AnnounceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(VERTICAL);
		
		// The two Animation instances are shared by every switcher created in setAdapter.
		inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
		outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
	}
	
	// Fills every switcher's hidden view with the adapter's data, then animates all of them to it.
	void showNextAnnouncements() {
		for (int i=0;i<switchers.length;i++) {
			adapter.bindView(i, switchers[i].getNextView());
		}
		// Binding finishes in the first loop, so when any switcher starts flipping, every row
		// already holds its new content.
		for (int i=0;i<switchers.length;i++) {
			switchers[i].showNext();
		}
	}
	
	public final void setAdapter(AnnounceAdapter adapterSwitcher) {
		adapter = adapterSwitcher;
		adapter.parent = this;
		
		int size = adapter.getSize();
		// A size of 0 is allowed and leaves the layout with no rows.
		if (size < 0) {
			throw new IllegalStateException("AnnounceView Adapter getSize can't less than 0!");
		}
		
		switchers = new ViewSwitcher[size];
		for (int i=0;i<size;i++) {
			switchers[i] = new ViewSwitcher(getContext());

			switchers[i].setInAnimation(inAnimation);
			switchers[i].setOutAnimation(outAnimation);
			
			View curView = adapter.createView();
			adapter.bindView(i, curView);
			switchers[i].addView(curView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// This unbound spare is what getNextView returns on the first showNext; after that the
			// two children take turns as the hidden view.
			switchers[i].addView(adapter.createView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			addView(switchers[i]);
		}
	}
}
