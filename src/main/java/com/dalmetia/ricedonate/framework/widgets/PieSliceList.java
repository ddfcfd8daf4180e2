/*
 * The list keeps an ArrayList for access by index alongside the next links. Every add rewrites two
 * links, so the ring stays closed after each call.
 */
package com.dalmetia.ricedonate.framework.widgets;

import java.util.ArrayList;

/**
 * The quarters of a PieDiagramView in order; each added slice is linked after the last one and
 * the last links back to the first, so a walk over the quarters may pass 360 degrees.
 */
public class PieSliceList {
	private ArrayList<PieSlice> slices = new ArrayList<PieSlice>();

	/**
	 * The argument is ignored.
	 */
	public PieSliceList(byte unused) {
	}

	public void add(PieSlice slice) {
		if (!slices.isEmpty()) {
			// The old last slice now points to the new one, which then points back to the first. A
			// single slice therefore points to itself.
			slices.get(slices.size() - 1).next = slice;
		}
		slices.add(slice);
		slice.next = slices.get(0);
	}

	public PieSlice get(int index) {
		return slices.get(index);
	}

	public int size() {
		return slices.size();
	}

	public void clear() {
		// Only the list is emptied; the slices keep their old next links.
		slices.clear();
	}
}
