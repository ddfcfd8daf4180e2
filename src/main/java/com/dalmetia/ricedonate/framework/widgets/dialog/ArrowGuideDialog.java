/*
 * Builds and animates a guide dialog with an arrow that points up or down at an anchor view,
 * optionally aligned to the right edge. The Builder holds the placement options. Its build()
 * creates the dialog, sets the text and shows the arc that matches the arrow direction. It then
 * works out margins from the anchor's screen position and the display size and passes the scale
 * pivot to setPivot(). show() calls animateIn(), which grows the root from that pivot. dismiss()
 * runs animateOut() while the animating flag is set, and closes the dialog only after that
 * animation's end handler clears the flag.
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
import com.dalmetia.ricedonate.util.DensityUtil;

public class ArrowGuideDialog extends Dialog {
	
	private Builder builder;
	private View rootView;
	private TextView contentText;
	private View upArc, downArc;
	private View okButton;
	private View guideLayout;
	private float pivotX = 0f, pivotY = 0f;
	private boolean animating = false;
	
	/**
	 * Collects the anchor, text, arrow direction, vertical offset, right alignment and arrow
	 * offset in px, all set through the single constructor.
	 */
	public static class Builder {
		Context context;
		private boolean alignRight = false;
		private boolean arrowUp = true;
		private View anchorView = null;
		private String text = "";
		private int arrowOffset = 0;
		private int yOffset = 0;
		
		public Builder(Context context, View anchorView, String text, boolean arrowUp, int yOffset, boolean alignRight, int arrowOffset) {
			this.context = context;
			this.anchorView= anchorView;
			this.text = text;
			this.arrowOffset = arrowOffset;
			this.yOffset = yOffset;
			this.arrowUp = arrowUp;
			this.alignRight = alignRight;
		}
		
		public Context getContext() {
			return context;
		}
		
		public ArrowGuideDialog build() {
			ArrowGuideDialog dialog = new ArrowGuideDialog(this, R.style.GuideDialog);
			dialog.contentText.setText(text);
			
			// context must be an Activity for this cast to succeed.
			WindowManager wm = ((Activity) context).getWindowManager();
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			
			int x = 0, y = 0, w = 0, h = 0;
			// With no anchor, position and size stay 0, so vertical placement comes from yOffset
			// alone.
			if (anchorView != null) {
				int[] xy = new int[2];
				anchorView.getLocationOnScreen(xy);
				x = xy[0];
				y = xy[1];
				h = anchorView.getHeight();
				w = anchorView.getWidth();
			}
			
			// Turns yOffset into an absolute y just below the anchor: anchor top plus the given
			// offset, minus 24 dp, plus the anchor height. For example, an anchor at y=300 with
			// height 100, an offset of 10, and 24 dp being 72 px gives 300 + 10 - 72 + 100 = 338.
			yOffset = y + yOffset - DensityUtil.dpToPx(24f);
			yOffset = yOffset + h;
			if (alignRight) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialog.guideLayout.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				dialog.guideLayout.setLayoutParams(params);
			}
			
			View activeArc;
			// Only one arc is visible at a time; the other is GONE so it takes up no space.
			if (arrowUp) {
				dialog.upArc.setVisibility(View.VISIBLE);
				dialog.downArc.setVisibility(View.GONE);
				activeArc = dialog.upArc;
			} else {
				dialog.downArc.setVisibility(View.VISIBLE);
				dialog.upArc.setVisibility(View.GONE);
				activeArc = dialog.downArc;
			}
			
			// arrowOffset is measured from the left edge, or from the right edge when alignRight
			// is set.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeArc.getLayoutParams();
			if (alignRight) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.rightMargin = arrowOffset;
			} else {
				params.leftMargin = arrowOffset;
			}
			activeArc.setLayoutParams(params);
			
			float pivotX = 0f, pivotY = 0f;	// top left by default
			
			params = (RelativeLayout.LayoutParams) dialog.rootView.getLayoutParams();
			if (alignRight) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// The pivot is the arrow offset as a fraction of the screen width, mirrored for
				// right alignment; an offset of 108 px on a 1080 px wide screen gives 0.1, or 0.9
				// when right-aligned.
				pivotX = 1f - (float) arrowOffset / (float) metrics.widthPixels;
			} else {
				pivotX = (float) arrowOffset / (float) metrics.widthPixels;
			}
			if (arrowUp) {
				// An up arrow hangs the content from the computed y. A down arrow aligns it to the
				// bottom so its lower edge sits at that y, and puts the scale pivot on the bottom
				// edge.
				params.topMargin = yOffset;
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.bottomMargin = metrics.heightPixels - yOffset;
				pivotY = 1f;
			}
			dialog.rootView.setLayoutParams(params);
			
			// This must run before show(), since animateIn() and animateOut() read the pivot
			// fields.
			dialog.setPivot(pivotX, pivotY);
			
			return dialog;
		}
	}
	
	public ArrowGuideDialog(Builder builder, int themeResId) {
		super(builder.getContext(), themeResId);
		this.builder = builder;
		// Outside touches do not cancel the dialog; the click listener on root closes it through
		// dismiss() instead.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.guide_dialog2);
		rootView = findViewById(R.id.rl_root);
		contentText = (TextView) findViewById(R.id.tv_guide_content);
		upArc = findViewById(R.id.iv_guide_up_arc);
		downArc = findViewById(R.id.iv_guide_down_arc);
		okButton = findViewById(R.id.tv_guide_ok);
		guideLayout = findViewById(R.id.rl_guide);
		
		findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public void animateIn() {
		ScaleAnimation a = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);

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
		animating = true;
	}

	public void setPivot(float x, float y) {
		pivotX = x;
		pivotY = y;
	}
	
	public void animateOut() {
		ScaleAnimation a = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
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
