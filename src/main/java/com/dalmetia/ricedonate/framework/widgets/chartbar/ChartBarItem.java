/*
 * The fields are public and writable, so a chart may change highlighted after construction. The
 * three-argument constructor passes true on to the other constructor.
 */
package com.dalmetia.ricedonate.framework.widgets.chartbar;

/**
 * One bar of a bar chart series: its axis label, value and colour, and whether it is highlighted
 * (the default; the chart's largest value keeps it).
 */
public class ChartBarItem {
	public String label;
	public float value;
	public int color;
	public boolean highlighted;

	public ChartBarItem(String label, float value, int color) {
		this(label, value, color, true);
	}

	public ChartBarItem(String label, float value, int color, boolean highlighted) {
		this.label = label;
		this.value = value;
		this.color = color;
		this.highlighted = highlighted;
	}
}
