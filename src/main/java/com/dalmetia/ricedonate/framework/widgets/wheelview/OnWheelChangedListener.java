/*
 * Both callbacks pass the wheel itself, so one listener can serve several wheels.
 */
package com.dalmetia.ricedonate.framework.widgets.wheelview;

/**
 * Told when the user starts and stops turning a WheelView.
 */
public interface OnWheelChangedListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
