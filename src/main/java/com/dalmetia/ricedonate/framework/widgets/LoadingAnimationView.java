/*
 * Plays an endless bouncing loader with view animations. onFinishInflate inflates the view_loading
 * layout, picks a random picture colour and starts the cycle. animateDown lifts the picture and
 * shrinks its shadow, and its end listener calls animateUp, which drops the picture, grows the
 * shadow, swaps in the next colour and calls animateDown again. setVisibility and detaching from
 * the window route to ensureAnimating or stopAnimations.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmetia.ricedonate.R;

import java.util.List;

public class LoadingAnimationView extends FrameLayout {
	
	private ImageView shadowView;
	private ImageView picView;
	/**
	 * Index 0 to 3 of the picture to show at the next landing; showPic both reads it and replaces
	 * it with a fresh random value.
	 */
	private int colorIndex = 0;

	// 上跳和下落的高度
	private static float bounceDistance = 0;

	private AnimationSet upSet;
	private AnimationSet downSet;

	public LoadingAnimationView(Context context) {
		super(context);
	}

	public LoadingAnimationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Rounds dp to pixels by adding 0.5 before truncating: at density 3.0, 30 dp gives 90.5, which
	 * becomes 90; at 1.5 it gives 45.5, hence 45.
	 */
	private int dpToPx(float dp) {
		Resources r = getContext().getResources();
		int px = (int) (r.getDisplayMetrics().density * dp + 0.5f);
		return px;
	}
	
	/**
	 * Sets the drawable for index, then draws the index for the following bounce, so the caller's
	 * next showPic(colorIndex) shows a new random colour; any index outside 0 to 3 changes
	 * nothing.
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

	/**
	 * A jump starts unless upSet exists and has started.
	 */
	private void ensureAnimating(long startTime) {
		if (null == upSet || !upSet.hasStarted()) {
			animateDown();
		}
	}
	
	/**
	 * Math.random lies in [0, 1), so the result runs from 0 to range minus 1; for example 0.73
	 * times 4 is 2.92, giving 2.
	 */
	private int randomInt(int range) {
		return (int) (Math.random() * range);
	}

	/**
	 * Moves the picture from rest to bounceDistance pixels up (negative y is up) while the shadow
	 * scales to 40 percent around its own centre, both over 375 ms; fillAfter keeps the end pose
	 * so the picture does not snap back before animateUp starts.
	 */
	private void animateDown() {
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0,
				-bounceDistance);
		
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		
		translateAnim.setDuration(375);
		scaleAnim.setDuration(375);
		translateAnim.setFillAfter(true);
		scaleAnim.setFillAfter(true);

		// 图片上跳动画
		picView.startAnimation(translateAnim);
		// 阴影变小动画
		shadowView.startAnimation(scaleAnim);

		translateAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Only the translation's end chains to the next phase; the scale finishes at the same
			// moment since both last 375 ms.
			@Override
			public void onAnimationEnd(Animation animation) {
				animateUp();
			}
		});
	}

	/**
	 * Reverses animateDown: the picture returns from bounceDistance above to rest and the shadow
	 * grows back to full size, so one full bounce takes 750 ms.
	 */
	private void animateUp() {
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0,
				-bounceDistance, 0);

		ScaleAnimation scaleAnim = new ScaleAnimation(0.4f, 1.0f, 0.4f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		translateAnim.setDuration(375);
		scaleAnim.setDuration(375);
		translateAnim.setFillAfter(true);
		scaleAnim.setFillAfter(true);

		// 图片下落动画
		picView.startAnimation(translateAnim);
		// 阴影放大动画
		shadowView.startAnimation(scaleAnim);

		translateAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// The colour changes only while the picture is back at rest, then the loop repeats.
			@Override
			public void onAnimationEnd(Animation animation) {
				showPic(colorIndex);
				animateDown();
			}
		});
	}

	/**
	 * For each of downSet and upSet that is not null, cancels the set and every animation inside
	 * it.
	 */
	public void stopAnimations() {
		if (null != downSet) {
			if (downSet.hasStarted()) {
				downSet.cancel();
			}

			downSet.cancel();
			List<Animation> animations = downSet.getAnimations();
			for (Animation animation : animations) {
				animation.cancel();
			}
		}

		if (null != upSet) {
			if (upSet.hasStarted()) {
				upSet.cancel();
			}

			upSet.cancel();
			List<Animation> animations = upSet.getAnimations();
			for (Animation animation : animations) {
				animation.cancel();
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
		
		// Inflated without a parent, so the layout root's own params are not applied and
		// wrapParams below decides its size and centring.
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_loading, null);

		// Written to a static field, so every instance shares the value computed by the most
		// recently inflated one.
		bounceDistance = dpToPx(30);

		LayoutParams wrapParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		wrapParams.gravity = Gravity.CENTER;
		
		picView = (ImageView) rootView.findViewById(R.id.iv_loading_pic);
        shadowView = (ImageView) rootView.findViewById(R.id.iv_loading_shadow);
		
		// picView and shadowView must be found before this, since showPic and ensureAnimating
		// dereference them.
		colorIndex = randomInt(4);
		showPic(colorIndex);
        
        addView(rootView, wrapParams);
        
		ensureAnimating(0);
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Both branches run after super, so hiding stops the loop and showing again restarts it
		// through ensureAnimating.
		super.setVisibility(visibility);

		if (visibility == View.VISIBLE) {
			ensureAnimating(0);
		} else {
			stopAnimations();
		}
	}
}
