/*
 * The fields are public and writable. The statics are shared by every instance in the process, so
 * two pies drawn at once would share one centre and one dirty rectangle. includePoint only ever
 * grows the rectangle, so the caller must reset the dirty bounds before each new pass.
 */
package com.dalmetia.ricedonate.framework.widgets;

/**
 * One quarter of a PieDiagramView's bounds: the angles it covers and two corner points that
 * enclose it. The quarters of a PieSliceList are linked in a ring through next. The statics hold
 * the pie centre and the dirty rectangle that PieDiagramView grows over the quarters it redraws.
 */
public class PieSlice {
	public static int centerX;
	public static int centerY;

	public static int dirtyLeft;
	public static int dirtyTop;
	public static int dirtyRight;
	public static int dirtyBottom;

	public int startAngle;
	public int endAngle;
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public PieSlice next;

	public PieSlice(int startAngle, int endAngle, int x1, int y1, int x2, int y2) {
		this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * Grows the dirty rectangle so it holds the point.
	 */
	public static void includePoint(int x, int y) {
		// For example, dirty bounds of 10,10,20,20 and the point (5, 30) become left 5 and bottom
		// 30, with the other bounds unchanged.
		if (x < dirtyLeft)
			dirtyLeft = x;
		if (x > dirtyRight)
			dirtyRight = x;
		if (y < dirtyTop)
			dirtyTop = y;
		if (y > dirtyBottom)
			dirtyBottom = y;
	}
}
