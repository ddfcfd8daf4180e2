/*
 * Shows a full-screen guide popup split into top, middle and bottom sections, with a finger, a
 * blue arrow, a jump control and a blinking point. The caller supplies the top and middle heights.
 * showAt() runs animateIn() and places the popup at the window origin. Tapping the middle section
 * dismisses the popup and calls the listener at the end. Tapping the jump control first clears the
 * listener and calls GuideManager.reset(), so the listener is skipped. dismiss() fades out while
 * the animating flag is set and closes the window once that fade ends.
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
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.R;

public class FingerGuidePopup extends PopupWindow {
	
	private View.OnClickListener dismissListener;
	private Context context;
	private View rootView, topSection, midSection, fingerView, blueArrowView, jumpView, pointView, bottomSection;
	private boolean animating = false;
	
	/**
	 * Section heights are in pixels and replace the heights given in the layout.
	 */
	public FingerGuidePopup(Context context, int topSectionHeight, int midSectionHeight, View.OnClickListener dismissListener) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.guide_dialog_new1, null);
		
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		
		this.dismissListener = dismissListener;
		
		rootView = view.findViewById(R.id.root);
		topSection = view.findViewById(R.id.rl_top);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topSection.getLayoutParams();
		params.height = topSectionHeight;
		topSection.setLayoutParams(params);
		
		midSection = view.findViewById(R.id.rl_mid);
		params = (RelativeLayout.LayoutParams) midSection.getLayoutParams();
		params.height = midSectionHeight;
		midSection.setLayoutParams(params);
		midSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		fingerView = view.findViewById(R.id.iv_finger);
		blueArrowView = view.findViewById(R.id.rl_blue_arrow);
		jumpView = view.findViewById(R.id.rl_jump);
		jumpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the listener here is what makes animateOut() skip it on this path.
				FingerGuidePopup.this.dismissListener = null;
				GuideManager.reset();
				dismiss();
			}
		});
		
		bottomSection = view.findViewById(R.id.rl_bottom);
		pointView = view.findViewById(R.id.rl_point);
	}
	
	/**
	 * Pulses the point between full and 30% opacity, each leg 500 ms, without end; clearing first
	 * drops the fade-in that just ended.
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
	 * 600 ms delay.
	 */
	private AnimationSet createFingerAnimation() {
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		a.setStartOffset(600);
		set.addAnimation(a);
		ScaleAnimation b = new ScaleAnimation(0f, 1f, 0f, 1f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		b.setDuration(300);
		b.setStartOffset(600);
		set.addAnimation(b);
		return set;
	}
	
	/**
	 * Timeline: the root fades in over 400–700 ms, the jump control, finger and arrow over 600–900
	 * ms, and the point over 700–1000 ms, after which the point blinks.
	 */
	public void animateIn() {
		AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		a.setStartOffset(400);
		rootView.startAnimation(a);
		
		jumpView.startAnimation(createFingerAnimation());
		fingerView.startAnimation(createFingerAnimation());
		blueArrowView.startAnimation(createFingerAnimation());
		
		a = new AlphaAnimation(0.0f, 1.0f);
		a.setDuration(300);
		a.setStartOffset(700);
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
				// The listener is null after the jump control was tapped; otherwise it receives
				// midSection as the clicked view before the final dismiss.
				if (FingerGuidePopup.this.dismissListener != null) {
					FingerGuidePopup.this.dismissListener.onClick(midSection);
				}
				dismiss();
			}
		});
		// The same fade is started on both topSection and rootView.
		topSection.startAnimation(a);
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
