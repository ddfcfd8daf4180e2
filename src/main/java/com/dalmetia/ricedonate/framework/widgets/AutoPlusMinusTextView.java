/*
 * animateNumber drives an integer ValueAnimator and writes each animated value as the text, so
 * only whole numbers are ever shown. The field keeps the current animator, so only one count runs
 * at a time.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView showing a number that counts up or down to a new value.
 */
public class AutoPlusMinusTextView extends TextView {

	private ValueAnimator animator;

	public AutoPlusMinusTextView(Context context) {
		super(context);
	}

	public AutoPlusMinusTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoPlusMinusTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the numbers from `from` to `to` over `duration` ms, ending on `to`.
	 */
	public void animateNumber(int from, int to, int duration) {
		if (animator != null) {
			// Cancelling the old animator stops its updates, so two counts never write the text in
			// turn. The text keeps the last value shown until the new animator's first frame.
			animator.cancel();
		}
		animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// For example, 0 to 5 over 500 ms steps through the values 0 to 5; the final frame
				// sets exactly `to`.
				setText(String.valueOf(animation.getAnimatedValue()));
			}
		});
		animator.start();
	}
}
