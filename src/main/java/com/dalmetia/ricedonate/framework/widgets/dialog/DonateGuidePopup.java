/*
 * Shows a full-screen guide popup over a parent view with a donate button, a finger, a blue arrow
 * and a blinking point. animateIn() fades the root in and staggers the other parts, and showAt()
 * runs it before placing the popup at the window origin. Tapping the donate button calls
 * dismiss(), which fades the popup out while the animating flag is set. The fade's end handler
 * clears the flag, reports to the constructor's listener and calls dismiss() again to close the
 * window.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

import com.dalmetia.ricedonate.R;

public class DonateGuidePopup extends PopupWindow {
	
	private View.OnClickListener dismissListener;
	private Context context;
	private View rootView, donateButton, fingerView, blueArrowView, pointView;
	private boolean animating = false;
	
	/**
	 * dismissListener must not be null, because animateOut() calls it without a check.
	 */
	public DonateGuidePopup(Context context, View.OnClickListener dismissListener) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.guide_dialog_new3, null);
		
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		
		this.dismissListener = dismissListener;
		
		rootView = view.findViewById(R.id.root);
		donateButton = view.findViewById(R.id.tv_donate);
		donateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		fingerView = view.findViewById(R.id.iv_finger);
		blueArrowView = view.findViewById(R.id.rl_blue_arrow);
		pointView = view.findViewById(R.id.rl_point);
}
	
	/**
	 * Pulses the point between full and 30% opacity, each leg 500 ms, without end.
	 */
	private void blinkPoint() {
		AlphaAnimation a = new AlphaAnimation(1.0f, 0.3f);
		a.setRepeatMode(Animation.REVERSE);
		a.setRepeatCount(Animation.INFINITE);
		a.setDuration(500);
		pointView.clearAnimation();
		pointView.startAnimation(a);
	}
	
	/**
	 * Returns a new set for each view; it fades in and grows from the centre over 300 ms after a
	 * 300 ms delay, so it follows the root's 300 ms fade.
	 */
	private AnimationSet createFingerAnimation() {
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		a.setStartOffset(300);
		set.addAnimation(a);
		ScaleAnimation b = new ScaleAnimation(0f, 1f, 0f, 1f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		b.setDuration(300);
		b.setStartOffset(300);
		set.addAnimation(b);
		return set;
	}
	
	public void animateIn() {
		AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		rootView.startAnimation(a);
		
		fingerView.startAnimation(createFingerAnimation());
		blueArrowView.startAnimation(createFingerAnimation());
		
		// The point fades in over the same 300–600 ms window as the finger, and only then starts
		// blinking.
		a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		a.setStartOffset(300);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				blinkPoint();
			}
		});
		pointView.startAnimation(a);
		
		animating = true;
	}
	
	public void showAt(View parent) {
		animateIn();
		showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
	}

	public void animateOut() {
		AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
		a.setDuration(300);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
				// The listener receives pointView as the clicked view and runs before the popup
				// itself is dismissed.
				dismissListener.onClick(pointView);
				dismiss();
			}
		});
		rootView.clearAnimation();
		rootView.startAnimation(a);
	}

	@Override
	public void dismiss() {
		if (animating) {
			animateOut();
		} else {
			super.dismiss();
		}
	}
}
