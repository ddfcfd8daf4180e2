/*
 * Shows a full-width guide popup just above a given view, with optional custom text, and fades it
 * in on show. fadeIn sets a shown flag, which turns the next dismiss into a 300 ms fade-out. When
 * the fade-out ends it clears the flag and calls dismiss again, which then closes the window. The
 * OK button and the timer both close the popup this way.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

/**
 * 引导界面
 */
public class GuideDialog extends PopupWindow {
	private boolean shown = false;
	private Context context = null;
	private View rootView = null;

	public GuideDialog(final Context context, String guideText) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.guide_dialog_new4, null);
		setContentView(view);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);

		rootView = view.findViewById(R.id.root);
		
		/** 确定按钮监听 */
		view.findViewById(R.id.tv_guide_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		/** 设置引导文字 */
		if (!TextUtils.isEmpty(guideText)) {
			((TextView)view.findViewById(R.id.tv_guide_content)).setText(guideText);
		}
		
		/** 20秒自动关闭 */
		new CountDownTimer(20 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				dismiss();
			}
		}.start();
	}
	
	public void fadeIn() {
		AlphaAnimation mAnimation = new AlphaAnimation(0, 1);
		mAnimation.setDuration(300);
		// With the 300 ms offset, the view becomes fully opaque 600 ms after fadeIn is called.
		mAnimation.setStartOffset(300);
		rootView.startAnimation(mAnimation);
		shown = true;
	}

	public void showAt(View parent) {
		fadeIn();
		int []location = new int[2];
		parent.getLocationOnScreen(location);
		// Exceptions from showing reach the caller. The popup's top sits dpToPx(63) above the
		// parent's top on screen.
		showAtLocation(parent, Gravity.NO_GRAVITY, 0, location[1] - DensityUtil.dpToPx(63));
	}

	public void fadeOut() {
		AlphaAnimation mAnimation = new AlphaAnimation(1, 0);
		mAnimation.setDuration(300);
		mAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				shown = false;
				dismiss();
			}
		});
		rootView.clearAnimation();
		rootView.startAnimation(mAnimation);
	}
	
	@Override
	public void dismiss() {
		if (shown) {
			fadeOut();
		} else {
			super.dismiss();
		}
	}
}
