/*
 * Shows a wrap-content popup near the top-right of a parent view with a finger, a blue arrow and
 * an arrow that starts bouncing after it fades in. showBelow() starts animateIn() and then places
 * the popup, and animateIn() staggers the fades and scales and sets the animating flag. dismiss()
 * runs animateOut() while that flag is set; the fade-out's end handler clears the flag and calls
 * dismiss() again to close the window.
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
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

public class ArrowGuidePopup extends PopupWindow {
	
	private Context context;
	private View rootView, arrowView, fingerView, blueArrowView;
	private boolean animating = false;
	
	public ArrowGuidePopup(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.guide_dialog_new2, null);
		
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		rootView = view.findViewById(R.id.root);
		arrowView = view.findViewById(R.id.iv_arrow);
		fingerView = view.findViewById(R.id.iv_finger);
		blueArrowView = view.findViewById(R.id.rl_blue_arrow);
	}
	
	/**
	 * Moves the arrow 10 dp up and back again without end, each leg 500 ms, replacing the fade-in
	 * that just ended.
	 */
	private void bounceArrow() {
		TranslateAnimation a = new TranslateAnimation( 
		 		0, 0, 
		 		0, -DensityUtil.dpToPx(10f));
		a.setRepeatMode(Animation.REVERSE);
		a.setRepeatCount(Animation.INFINITE);
		a.setDuration(500);
		arrowView.clearAnimation();
		arrowView.startAnimation(a);
	}
	
	/**
	 * Each call returns a new set because one Animation instance is started per view; the set
	 * fades in and grows from the centre over 300 ms after a 100 ms delay.
	 */
	private AnimationSet createFingerAnimation() {
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		a.setStartOffset(100);
		set.addAnimation(a);
		ScaleAnimation b = new ScaleAnimation(0f, 1f, 0f, 1f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		b.setDuration(300);
		b.setStartOffset(100);
		set.addAnimation(b);
		return set;
	}
	
	public void animateIn() {
		AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		a.setStartOffset(100);
		rootView.startAnimation(a);
		
		fingerView.startAnimation(createFingerAnimation());
		blueArrowView.startAnimation(createFingerAnimation());
		
		// The arrow fades in 100 ms after the other parts and starts bouncing only when this fade
		// ends.
		a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		a.setStartOffset(200);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				bounceArrow();
			}
		});
		arrowView.startAnimation(a);

		animating = true;
	}
	
	public void showBelow(View parent) {
		animateIn();
		// The popup is anchored to the top-right corner and shifted down by the parent's height
		// plus 74 dp.
		showAtLocation(parent, Gravity.TOP | Gravity.RIGHT, 0, parent.getHeight() + DensityUtil.dpToPx(74f));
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
				dismiss();
			}
		});
		// Clearing the root's fade-in first lets the fade-out start from full opacity, even when
		// dismiss() comes before the fade-in finishes.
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
