/*
 * Turns a row index into a value by adding minValue, so no list of values is kept: row 0 is
 * minValue and the last row is maxValue.
 */
package com.dalmetia.ricedonate.framework.widgets.wheelview.adapters;

import android.content.Context;

/**
 * The numbers minValue..maxValue as the rows of a WheelView, each written with an optional
 * format (e.g. "%02d") and followed by the label (e.g. "年").
 */
public class NumericWheelAdapter {

	private Context context;
	private int minValue;
	private int maxValue;
	private String format;
	private String label = "";

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public void setLabel(String label) {
		this.label = label == null ? "" : label;
	}

	public int getItemsCount() {
		// Example: 1990 to 2020 gives 31 rows.
		return maxValue - minValue + 1;
	}

	public String getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			// Out-of-range rows yield null, not an empty string.
			return null;
		}
		int value = minValue + index;
		// Example: format "%02d", label "年", minValue 1 and index 4 give "05年".
		String text = format != null ? String.format(format, value) : Integer.toString(value);
		return text + label;
	}
}
