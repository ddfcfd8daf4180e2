/*
 * Subclasses implement the three abstract methods. The package-private parent field links the
 * adapter back to its view.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

/**
 * Supplies AnnounceView's rows: how many there are, a new row view, and the data bound into row i.
 */
public abstract class AnnounceAdapter {
	/** The AnnounceView this adapter was set on (set by AnnounceView.setAdapter). */
	AnnounceView parent;

	public abstract int getSize();

	public abstract View createView();

	public abstract void bindView(int index, View view);
}
