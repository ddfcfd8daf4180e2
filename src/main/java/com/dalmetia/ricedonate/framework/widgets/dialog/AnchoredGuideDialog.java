/*
 * Shows a cancelable guide dialog whose content sits just above a given anchor view, with optional
 * custom text, and scales that content in and out. The constructor compares the anchor's screen
 * position with the display height to set the root's bottom margin, and show() then calls
 * animateIn(). dismiss() works in two passes through the animating flag: while the flag is true it
 * runs animateOut(), whose end handler clears the flag and calls dismiss() again to close the
 * dialog.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

public class AnchoredGuideDialog extends Dialog {
	private Context context;
	private View rootView;
	private boolean animating = false;

	public AnchoredGuideDialog(Context context, View anchorView, String text) {
		super(context, R.style.GuideDialog);
		this.context = context;
		setContentView(R.layout.guide_dialog);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		rootView = findViewById(R.id.rl_root);
		
		int[] xy = new int[2];
		anchorView.getLocationOnScreen(xy);
		
		// The context must be an Activity, since it is cast to reach the window manager.
		WindowManager wm = ((Activity) context).getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
		// The margin is the distance from the anchor's top edge to the screen bottom; for example,
		// a 1920 px tall display with the anchor at y=1500 gives 420 px.
		params.bottomMargin = metrics.heightPixels - xy[1];
		rootView.setLayoutParams(params);
		
		findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// text must not be null; an empty string keeps the layout's own text.
		if (!text.equals("")) {
			((TextView) findViewById(R.id.tv_guide_content)).setText(text);
		}
	}
	
	public void animateIn() {
		// Scales from zero about the root's horizontal centre and bottom edge, so the content
		// grows upward from just above the anchor.
		ScaleAnimation a = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
		a.setDuration(300);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				rootView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		rootView.startAnimation(a);
		// Marks the dialog as shown, so the next dismiss() animates out instead of closing at
		// once.
		animating = true;
	}

	public void animateOut() {
		ScaleAnimation a = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
		a.setDuration(200);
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
	
	@Override
	public void show() {
		super.show();
		animateIn();
	}
}
