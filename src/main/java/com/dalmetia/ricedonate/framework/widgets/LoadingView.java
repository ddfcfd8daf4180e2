/*
 * Runs the same bouncing loader with property animators. animateDown builds downSet (picture
 * translationY up, shadow scaleX and scaleY to 0.4), and its end listener calls animateUp, whose
 * end listener swaps the colour and calls animateDown, looping without end. Because translationY
 * and scale change the views' real properties, each animator is given explicit start and end
 * values instead of starting from the current pose. ensureAnimating starts the loop only when
 * neither set is running, and stopAnimations strips listeners before cancelling so the chain ends.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmetia.ricedonate.R;

import java.util.List;

public class LoadingView extends FrameLayout {
	
	private ImageView shadowView;
	private ImageView picView;
	/**
	 * Next picture index, 0 to 3, reassigned at random by showPic each time it draws a picture.
	 */
	private int colorIndex = 0;

	// 上跳和下落的高度
	private static float bounceDistance = 0;

	private AnimatorSet upSet;
	private AnimatorSet downSet;

	public LoadingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Converts dp to px with rounding, e.g. 30 dp at density 2.0 is 60.5, truncated to 60.
	 */
	private int dpToPx(float dp) {
		Resources r = getContext().getResources();
		int px = (int) (r.getDisplayMetrics().density * dp + 0.5f);
		return px;
	}
	
	/**
	 * Draws the picture for index and picks the next index at random; values outside 0 to 3 leave
	 * the picture as it is.
	 */
	private void showPic(int index) {
		switch (index) {
		case 0:
			// red
			picView.setImageResource(R.drawable.loading_pic_red);
			colorIndex = randomInt(4);
			break;
		case 1:
			// blue
			picView.setImageResource(R.drawable.loading_pic_blue);
			colorIndex = randomInt(4);
			break;
		case 2:
			// yellow
			picView.setImageResource(R.drawable.loading_pic_yellow);
			colorIndex = randomInt(4);
			break;
		case 3:
			// pink
			picView.setImageResource(R.drawable.loading_pic_pink);
			colorIndex = randomInt(4);
			break;
		default:
			break;
		}
	}

	private void ensureAnimating(long startTime) {
		// Checks both sets. A new jump starts only when neither the jump nor the fall is running.
		if ((null == upSet || !upSet.isRunning())
				&& (null == downSet || !downSet.isRunning())) {
			animateDown();
		}
	}
	
	/**
	 * Returns 0 to range minus 1, since Math.random is always below 1.
	 */
	private int randomInt(int range) {
		return (int) (Math.random() * range);
	}

	/**
	 * downSet replaces any earlier set in the field, so stopAnimations only reaches the latest
	 * jump.
	 */
	private void animateDown() {
		ObjectAnimator downAnim = ObjectAnimator.ofFloat(picView,
				"translationY", 0, -bounceDistance);
		ObjectAnimator smallXAnim = ObjectAnimator.ofFloat(shadowView, "scaleX",
				1.0f, 0.4f);
		ObjectAnimator smallYAnim = ObjectAnimator.ofFloat(shadowView, "scaleY",
				1.0f, 0.4f);

		downAnim.setDuration(375);

		// 图片上跳动画
		downSet = new AnimatorSet();
		// The set's duration overrides each child's, so all three animators run 375 ms together.
		downSet.setDuration(375);
		downSet.playTogether(downAnim, smallXAnim, smallYAnim);
		downSet.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animateUp();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		downSet.start();
	}

	/**
	 * Returns the picture from bounceDistance above to 0 and regrows the shadow from 0.4 to 1.0,
	 * the exact reverse of animateDown.
	 */
	private void animateUp() {
		ObjectAnimator upAnim = ObjectAnimator.ofFloat(picView, "translationY",
				-bounceDistance, 0);
		ObjectAnimator bigXAnim = ObjectAnimator.ofFloat(shadowView, "scaleX",
				0.4f, 1.0f);
		ObjectAnimator bigYAnim = ObjectAnimator.ofFloat(shadowView, "scaleY",
				0.4f, 1.0f);

		upAnim.setDuration(375);

		// 图片下落动画
		upSet = new AnimatorSet();
		upSet.setDuration(375);
		upSet.playTogether(upAnim, bigXAnim, bigYAnim);
		upSet.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			// Swaps the colour only when the picture is back at rest, then restarts the jump.
			@Override
			public void onAnimationEnd(Animator animation) {
				showPic(colorIndex);
				animateDown();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		upSet.start();
	}

	/**
	 * Listeners are stripped even from sets that have already finished; the sets stay in their
	 * fields, not running, so a later ensureAnimating builds and starts a fresh loop.
	 */
	public void stopAnimations() {
		// 先移除监听，避免 cancel 触发 onAnimationEnd 又启动下一段动画
		if (null != downSet) {
			downSet.removeAllListeners();
			List<Animator> animations = downSet.getChildAnimations();
			for (Animator animation : animations) {
				animation.removeAllListeners();
			}

			if (downSet.isRunning()) {
				downSet.cancel();
			}
		}

		if (null != upSet) {
			upSet.removeAllListeners();
			List<Animator> animations = upSet.getChildAnimations();
			for (Animator animation : animations) {
				animation.removeAllListeners();
			}

			if (upSet.isRunning()) {
				upSet.cancel();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		stopAnimations();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Inflated with no parent; wrapParams supplies wrap size and centre gravity when it is
		// added.
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_loading, null);

		// Static, so all instances share the value computed by the most recently inflated one.
		bounceDistance = dpToPx(30);

		LayoutParams wrapParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		wrapParams.gravity = Gravity.CENTER;
		
		picView = (ImageView) rootView.findViewById(R.id.iv_loading_pic);
        shadowView = (ImageView) rootView.findViewById(R.id.iv_loading_shadow);
		
		colorIndex = randomInt(4);
		showPic(colorIndex);
        
        addView(rootView, wrapParams);
        
		// Starts the loop at once; it runs until the view is hidden, detached or stopped.
		ensureAnimating(0);
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Showing restarts only when no set is running, so repeated VISIBLE calls do not stack a
		// second loop.
		super.setVisibility(visibility);

		if (visibility == View.VISIBLE) {
			ensureAnimating(0);
		} else {
			stopAnimations();
		}
	}
}
