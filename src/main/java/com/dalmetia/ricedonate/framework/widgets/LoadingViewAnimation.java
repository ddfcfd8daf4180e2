/*
 * Bounces a coloured picture above a shadow in an endless loop using view animations, the same
 * cycle as LoadingAnimationView. onFinishInflate inflates view_loading, picks a random colour and
 * starts the loop. animateDown raises the picture and shrinks the shadow, and animateUp lowers and
 * regrows them, changes the colour and calls animateDown again. Visibility changes and window
 * detachment start or stop the loop.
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

public class LoadingViewAnimation extends FrameLayout {
	
	private ImageView shadowView;
	private ImageView picView;
	/**
	 * Index of the picture shown at the next landing; refreshed at random each time showPic runs.
	 */
	private int colorIndex = 0;

	// 上跳和下落的高度
	private static float bounceDistance = 0;

	private AnimationSet upSet;
	private AnimationSet downSet;

	public LoadingViewAnimation(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingViewAnimation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Density times dp plus 0.5, truncated: 30 dp at density 2.75 gives 82.5 plus 0.5, so 83.
	 */
	private int dpToPx(float dp) {
		Resources r = getContext().getResources();
		int px = (int) (r.getDisplayMetrics().density * dp + 0.5f);
		return px;
	}
	
	/**
	 * After setting the drawable for index 0 to 3, replaces colorIndex with a new random value, so
	 * consecutive landings may repeat a colour; other indexes are ignored.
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
	 * Starts a jump unless upSet is non-null and has started.
	 */
	private void ensureAnimating(long startTime) {
		if (null == upSet || !upSet.hasStarted()) {
			animateDown();
		}
	}
	
	/**
	 * Yields 0 to range minus 1; with range 4, 0.99 times 4 is 3.96, giving 3.
	 */
	private int randomInt(int range) {
		return (int) (Math.random() * range);
	}

	/**
	 * Raises the picture by bounceDistance pixels (negative y) and scales the shadow to 40 percent
	 * about its centre over 375 ms; fillAfter holds both at their end so animateUp begins from the
	 * raised pose without a jump back.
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

			// Only the translation's listener drives the loop; the scale ends at the same moment
			// since both last 375 ms.
			@Override
			public void onAnimationEnd(Animation animation) {
				animateUp();
			}
		});
	}

	/**
	 * Brings the picture back down and the shadow back to full size in 375 ms, making one bounce
	 * 750 ms.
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

			// The colour changes at the landing, just before the next jump begins.
			@Override
			public void onAnimationEnd(Animation animation) {
				showPic(colorIndex);
				animateDown();
			}
		});
	}

	/**
	 * For each of downSet and upSet that is not null, cancels the set and each animation it holds.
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
		
		// With a null parent the layout root's params are not applied; wrapParams sets wrap size
		// and centre gravity when the view is added.
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_loading, null);

		// Static field: the value from the most recently inflated instance is used by all.
		bounceDistance = dpToPx(30);

		LayoutParams wrapParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		wrapParams.gravity = Gravity.CENTER;
		
		picView = (ImageView) rootView.findViewById(R.id.iv_loading_pic);
        shadowView = (ImageView) rootView.findViewById(R.id.iv_loading_shadow);
		
		// The views must be looked up before this, since showPic and ensureAnimating use picView
		// and shadowView.
		colorIndex = randomInt(4);
		showPic(colorIndex);
        
        addView(rootView, wrapParams);
        
		ensureAnimating(0);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Runs after the superclass has applied the new visibility; any state other than VISIBLE
		// stops the animations.
		if (visibility == View.VISIBLE) {
			ensureAnimating(0);
		} else {
			stopAnimations();
		}
	}
}
