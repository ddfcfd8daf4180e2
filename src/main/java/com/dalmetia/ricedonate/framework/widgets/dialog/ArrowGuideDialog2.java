/*
 * Builds a full-width guide popup whose arrow image is stretched to point at the horizontal center
 * of a given view, and shows it just above that view. Showing runs a fade-in and sets a shown
 * flag. Each close request goes through dismiss: the OK button, the timer that fires 20 s after
 * construction, or a caller. While the flag is set, dismiss fades the popup out first. It closes
 * the window for real only after the fade-out ends and clears the flag.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;

public class ArrowGuideDialog2 extends PopupWindow {
	private boolean shown = false;
	private Context context = null;
	private View rootView = null;
	private View arrowView = null;

	public ArrowGuideDialog2(final Context context, View parent) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.guide_dialog_new5, null);
		setContentView(view);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);

		rootView = view.findViewById(R.id.root);
		
		/** 重设箭头大小 */
		int[] location = new int[2];
		parent.getLocationOnScreen(location);

		arrowView = view.findViewById(R.id.iv_left);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
		// The arrow runs from the left edge to the parent's center, less dpToPx(9). For a parent
		// at x=100 that is 200 px wide, with dpToPx(9) giving 18, the width is 100 + 100 - 18 =
		// 182 px.
		lp.width = location[0] + parent.getWidth() / 2 - DensityUtil.dpToPx(9);
		arrowView.setLayoutParams(lp);

		
		/** 确定按钮监听 */
		view.findViewById(R.id.tv_guide_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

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
		mAnimation.setStartOffset(300);
		rootView.startAnimation(mAnimation);
		shown = true;
	}

	public void showAt(View parent) {
		// Any exception while showing is logged by its message and swallowed, so the caller keeps
		// running.
		try {
			fadeIn();
			int []location = new int[2];
			parent.getLocationOnScreen(location);
			// x is 0 because the popup fills the width; its top sits dpToPx(55) above the parent's
			// top on screen.
			showAtLocation(parent, Gravity.NO_GRAVITY, 0, location[1] - DensityUtil.dpToPx(55));
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}

	public void fadeOut() {
		AlphaAnimation mAnimation = new AlphaAnimation(1, 0);
		mAnimation.setDuration(300);
		mAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				shown = false;
				dismiss();
			}
		});
		// Cancelling a fade-in that is still running lets the fade-out take over from it.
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
