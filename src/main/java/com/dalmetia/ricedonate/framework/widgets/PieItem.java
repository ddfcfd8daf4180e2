/*
 * An immutable value: colour and angle are set only in the constructor. Nothing here checks that
 * the angles of several items add up to 360.
 */
package com.dalmetia.ricedonate.framework.widgets;

/**
 * One sector of a PieDiagramView: its colour and its angle in degrees.
 */
public class PieItem {
	private int color;
	private int angle;

	public PieItem(int color, int angle) {
		this.color = color;
		this.angle = angle;
	}

	public int getColor() {
		return color;
	}

	public int getAngle() {
		return angle;
	}
}
