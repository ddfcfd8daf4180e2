/*
 * Shows one medal full-size in a dialog: the constructor sets the layout, fills the title,
 * description and large image from a MedalInfo, then starts an entrance animation at once. The
 * content panel slides up 200 pixels while fading in, and the close icon scales out from its
 * center. Tapping the root view or pressing back plays the reverse animation, and the dialog
 * dismisses itself only after the slide-out ends. Enter and exit read the same three duration
 * fields, so they stay symmetric.
 */
package com.dalmetia.ricedonate.im.mainpage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.im.mainpage.model.MedalInfo;

public class MedalDialog extends Dialog {

	private Context context;
	private AsyncImageView avatarView;
	private View contentView;
	private View closeView;
	private MedalInfo info;
	
	/**
	 * Durations are in milliseconds. Translate, at 400, is the longest, so the exit's dismiss,
	 * which is triggered when the translate ends, runs after the alpha (300) and scale (200)
	 * animations have already finished.
	 */
	int translateDuration=400;
	int alphaDuration=300;
	int scaleDuration=200;
	
	public MedalDialog(Context context, MedalInfo info) 
	{
		super(context, R.style.MedalBigDialog);
		this.context = context;
		this.info = info;
		// setupViews looks up views in this layout, so the content view must be set before it
		// runs.
		setContentView(R.layout.medal_big_dialog);
		setupViews();
	}
	
	private void setupViews() 
	{
		((TextView)findViewById(R.id.tv_describe)).setText(info.description);
		((TextView)findViewById(R.id.tv_title)).setText(info.title);
		contentView = findViewById(R.id.rl_show);
		closeView = findViewById(R.id.iv_close);
		avatarView = (AsyncImageView)findViewById(R.id.av_head);
		avatarView.setImageUrl(info.bigImageUrl);
		

		// A click on the root view starts the exit animation instead of dismissing at once.
		findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playExitAnimation();
			}
		});
		
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key-down half of a back press is handled. Returning true consumes it,
				// so the dialog's default back handling does not close it before the animation
				// runs.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) { 
					playExitAnimation();
					return true;
				}
				return false;
			}
		});

		// Started from the constructor, so each new dialog instance plays its entrance once.
		playEnterAnimation();
	}
	
	private void playEnterAnimation() 
	{
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 200, 0);
		AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
		ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		translateAnim.setDuration(translateDuration);
		// Fill-after keeps each view at its final animated state instead of snapping back to its
		// layout position.
		translateAnim.setFillAfter(true);
		alphaAnim.setDuration(alphaDuration);
		alphaAnim.setFillAfter(true);
		scaleAnim.setDuration(scaleDuration);
		scaleAnim.setFillAfter(true);
		
		AnimationSet animationSet;
		
		// True makes the set's interpolator apply to every child animation.
		animationSet = new AnimationSet(true);
		animationSet.setFillAfter(true);
	
		animationSet.addAnimation(translateAnim);
		animationSet.addAnimation(alphaAnim);
		contentView.startAnimation(animationSet);
		
		// The close icon gets its own set so it can scale independently of the content panel's
		// slide and fade.
		animationSet = new AnimationSet(true);
		animationSet.setFillAfter(true);
		
		animationSet.addAnimation(scaleAnim);
		closeView.startAnimation(animationSet);
	}

	private void playExitAnimation() 
	{
		// Mirrors the entrance: the panel slides down 200 pixels and fades out, and the close icon
		// shrinks to nothing. Fill-after keeps them hidden until the dialog is dismissed.
		TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0, 200);
		AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
		ScaleAnimation scaleAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		translateAnim.setDuration(translateDuration);
		translateAnim.setFillAfter(true);
		alphaAnim.setDuration(alphaDuration);
		alphaAnim.setFillAfter(true);
		scaleAnim.setDuration(scaleDuration);
		scaleAnim.setFillAfter(true);
		
		// The listener sits on the translate animation alone because it is the longest. Its end
		// therefore marks the end of the whole exit.
		translateAnim.setAnimationListener(new Animation.AnimationListener() 
		{

			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
	
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
	
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Dismissal is posted 10 ms later to a Handler bound to the current thread's
				// looper, rather than being run inside the animation callback.
				new Handler().postDelayed(new Runnable() {
				
					@Override
					public void run() {
						MedalDialog.this.dismiss();
					}
				}, 10);
			}
			
		});
		
		AnimationSet animationSet;
		
		animationSet = new AnimationSet(true);
		animationSet.setFillAfter(true);
	
		animationSet.addAnimation(translateAnim);
		animationSet.addAnimation(alphaAnim);
		contentView.startAnimation(animationSet);
		
		animationSet = new AnimationSet(true);
		animationSet.setFillAfter(true);
		
		animationSet.addAnimation(scaleAnim);
		closeView.startAnimation(animationSet);
	}

	@Override
	public void dismiss() 
	{
		super.dismiss();
	}

	@Override
	public void show() {
		super.show();
	}
}
