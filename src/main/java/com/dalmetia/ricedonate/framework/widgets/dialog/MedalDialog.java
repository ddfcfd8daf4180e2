/*
 * Displays a medal dialog filled from a BannerInfo and loads five images for it. Once all five
 * have finished loading, it reports readiness to the info's listener. When the dialog is shown,
 * the body scales in and a handler posts delayed messages that animate its parts in order: first
 * the middle image, then the three stars together, then the toast image. Dismissing removes any
 * pending messages and drops the handler, so queued animations do not run after the dialog closes.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.util.HandlerUtils;

/**
 * 勋章对话框
 *
 */
public class MedalDialog extends Dialog {
	/**
	 * Length in ms of the body scale-in, and the base delay for every scheduled image animation.
	 */
	private static long animDuration = 400;
	private Context context;
	private AsyncImageView toastImage;
	private BannerInfo info;
	private AnimHandler handler;

	// ui
	private View bodyView;
	private TextView titleView;
	private TextView contentView;
	private TextView okView;
	private AsyncImageView middleImage;
	private AsyncImageView star1;
	private AsyncImageView star2;
	private AsyncImageView star3;
	
	/**
	 * One flag per loadImage slot, 0 to 4. The length must match the five loads and the loop in
	 * checkAllLoaded.
	 */
	private boolean []imagesLoaded = new boolean[5];

	public MedalDialog(Context context, BannerInfo info) {
		super(context, R.style.FetchriceConsDayDialog);
		this.context = context;
		this.info = info;

		setContentView(R.layout.medal_dialog);
		// Besides the OK area, a back press or a tap outside the dialog also closes it.
		setCanceledOnTouchOutside(true);
		setCancelable(true);

		initViews();
	}

	private void initViews() {
		// Handler's no-argument constructor binds it to the looper of the constructing thread, so
		// the dialog must be built on a thread that has one, normally the UI thread.
		handler = new AnimHandler();

		star1 = (AsyncImageView) findViewById(R.id.iv_star1);
		star1.setVisibility(View.INVISIBLE);
		star2 = (AsyncImageView) findViewById(R.id.iv_star2);
		star2.setVisibility(View.INVISIBLE);
		star3 = (AsyncImageView) findViewById(R.id.iv_star3);
		star3.setVisibility(View.INVISIBLE);
		middleImage = (AsyncImageView) findViewById(R.id.iv_middle);
		middleImage.setVisibility(View.INVISIBLE);
		toastImage = (AsyncImageView) findViewById(R.id.iv_toast);
		toastImage.setVisibility(View.INVISIBLE);
		bodyView = findViewById(R.id.rl_body);
		titleView = (TextView) findViewById(R.id.tv_title);
		contentView = (TextView) findViewById(R.id.tv_content);
		okView = (TextView) findViewById(R.id.tv_ok);

		titleView.setText(info.title);
		contentView.setText(info.content);
		okView.setText(info.okText);

		findViewById(R.id.rl_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		bodyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 空响应事件，拦截body上的点击
			}
		});

		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				startEntrance();
			}
		});
		
		// 加载图片
		loadImage(star1, info.star1Url, 0);
		loadImage(star2, info.star2Url, 1);
		loadImage(star3, info.star3Url, 2);
		loadImage(middleImage, info.middleUrl, 3);
		loadImage(toastImage, info.toastUrl, 4);
		
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Removing the queued messages keeps the animations from running on a closed
				// dialog.
				HandlerUtils.removeAllMessages(handler);
				handler = null;
			}
		});
	}

	private void loadImage(AsyncImageView imageView, String url, final int index) {
		imageView.setOnLoadingListener(new AsyncImageView.LoadingListener() {
			@Override
			public void onLoadingStart() {}
			@Override
			public void onLoadingEnd() {
				// The index ties each callback to its own flag, so the order in which the images
				// finish does not matter.
				imagesLoaded[index] = true;
				checkAllLoaded();
			}
		});
		imageView.setImageUrl(url);
	}
	
	/** 检查是否所有图全部加载完成 */
	private void checkAllLoaded() {
		for (int i = 0; i < 5; i++) {
			// Returns while any flag is false, so onReady fires only from a callback that finds
			// all five flags set.
			if (imagesLoaded[i] == false) return;
		}
		if (info.readyListener != null) {
			info.readyListener.onReady(this);
		}
	}

	private void startEntrance() {
		scaleBodyIn();
		scheduleStarAnimations();
	}

	/** body入场动画 */
	private void scaleBodyIn() {
		ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(animDuration);
		bodyView.startAnimation(animation);
	}

	/** 安排动画序列 */
	private void scheduleStarAnimations() {
		// Each delay is added to animDuration, so every step starts after the body scale-in: the
		// middle image at 400 ms, the three stars together at 600 ms, and the toast at 800 ms.
		int messageDelay;

		messageDelay = 0;
		handler.sendMessageDelayed(handler.obtainMessage(43), animDuration + messageDelay);

		messageDelay += 200;
		handler.sendMessageDelayed(handler.obtainMessage(40), animDuration + messageDelay);
		handler.sendMessageDelayed(handler.obtainMessage(41), animDuration + messageDelay);
		handler.sendMessageDelayed(handler.obtainMessage(42), animDuration + messageDelay);

		messageDelay += 200;
		handler.sendMessageDelayed(handler.obtainMessage(44), animDuration + messageDelay);
	}

	private class AnimHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Codes 40 to 42 map to stars 1 to 3, 43 to the middle image and 44 to the toast; any
			// other code is ignored.
			switch (msg.what) {
			case 40:
				animateStar1();
				break;
			case 41:
				animateStar2();
				break;
			case 42:
				animateStar3();
				break;
			case 43:
				animateMiddle();
				break;
			case 44:
				animateToast();
				break;
			default:
				break;
			}
		}
	}

	private void animateMiddle() {
		AnimationSet animationSet = new AnimationSet(true);
		// Slides up from 24 px below its place while fading in, both over 200 ms; fillAfter keeps
		// the final, settled state.
		TranslateAnimation ta = new TranslateAnimation(0, 0, 24, 0);
		ta.setDuration(200);
		animationSet.addAnimation(ta);
		AlphaAnimation aa = new AlphaAnimation(0, 1);
		aa.setDuration(200);
		animationSet.addAnimation(aa);
		animationSet.setFillAfter(true);
		middleImage.startAnimation(animationSet);
	}

	private void animateStar1() {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.medal_dialog_star1);
		// fillAfter holds the last frame once the animation ends; the motion itself comes from the
		// animation resource.
		animation.setFillAfter(true);
		star1.startAnimation(animation);
	}

	private void animateStar2() {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.medal_dialog_star2);
		animation.setFillAfter(true);
		star2.startAnimation(animation);
	}

	private void animateStar3() {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.medal_dialog_star3);
		animation.setFillAfter(true);
		star3.startAnimation(animation);
	}

	private void animateToast() {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.medal_dialog_toast);
		animation.setFillAfter(true);
		toastImage.startAnimation(animation);
	}

	/**
	 * Dismisses the dialog it was built with on any click.
	 */
	static class DismissListener implements View.OnClickListener {
		private final MedalDialog dialog;

		DismissListener(MedalDialog medalDialog) {
			this.dialog = medalDialog;
		}

		@Override
		public void onClick(View v) {
			this.dialog.dismiss();
		}
	}

	/**
	 * Accepts clicks and does nothing with them.
	 */
	static class ConsumeClickListener implements View.OnClickListener {
		ConsumeClickListener() {
		}

		@Override
		public void onClick(View v) {
		}
	}

}
