/*
 * Runs the guide screen that comes after the welcome pages. onCreate loads the layout, registers a
 * GuideLayoutListener on the root view, queues message 0 to GuideHandler after a delay, and starts
 * a FetchHelper whose listener calls onHit. onHit plays the hit and word animations once, or the
 * idle animation while hitCount is zero or less. The animating flag blocks further hits until
 * clearAnimating resets it. startNextPage marks the guide finished and routes on to the main page
 * or to auto registration. onDestroy stops the helper and drops the pending message.
 */
package com.dalmetia.ricedonate.welcome;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.helper.FetchHelper;
import com.dalmetia.ricedonate.fetchrice.helper.FetchListener;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.AutoRegisterPage;
import com.dalmetia.ricedonate.main.page2.MainActivity2;
import com.dalmetia.ricedonate.program.model.AppState;

@SuppressLint("NewApi")
public class GuideExtraPage extends MBaseActivity implements FetchListener {
	private ImageView wordImage;
	private View demonView;
	View boxView;
	View rootView;
	private Handler handler = new GuideHandler(this);
	private TextView briefText;
	private boolean hitPlayed;
	private FetchHelper fetchHelper;

	Animation hitAnimation, idleAnimation, exitAnimation, wordAnimation;

	int hitCount = 0;

	/**
	 * Set only by the idle branch of onHit; while true every hit is ignored.
	 */
	boolean animating = false;

	// Leaves the guide: opens the main page if an account exists, otherwise auto registration
	static void startNextPage(GuideExtraPage page) {
		AppState.guideFinished = true;
		if (AccountManager.getInstance().hasAccount()) {
			page.startActivity(new Intent(page, MainActivity2.class));
		} else {
			page.startActivity(new Intent(page, AutoRegisterPage.class));
		}
		page.finish();
	}

	/**
	 * Static and package-visible like startNextPage, so it takes the page to modify as an
	 * argument.
	 */
	static void clearAnimating(GuideExtraPage page) {
		page.animating = false;
	}

	@Override
	public final void onHit() {
		if (this.animating) {
			return;
		}
		// The hit branch runs at most once because hitPlayed latches. Each branch also needs its
		// animation field to be non-null, and onCreate assigns none of them.
		if (this.hitCount > 0 && this.hitAnimation != null && !this.hitPlayed) {
			this.hitPlayed = true;

			this.briefText.setText("打倒了小怪兽，获得50个大米！");
			this.demonView.startAnimation(this.hitAnimation);
			this.wordImage.startAnimation(this.wordAnimation);
		} else if (this.hitCount <= 0 && this.idleAnimation != null) {
			this.demonView.startAnimation(this.idleAnimation);

			this.animating = true;
		}		
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed, so the guide can only be left through startNextPage.
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_extra_page);
		rootView = findViewById(R.id.rl_root);
		briefText = (TextView) this.findViewById(R.id.tv_brief);
		wordImage = (ImageView) this.findViewById(R.id.iv_word);
		// The layout listener is registered before the views below are looked up.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new GuideLayoutListener(this));
		demonView = findViewById(R.id.iv_demon);
		boxView = findViewById(R.id.iv_box);
		
		// Message 0 is the same code that onDestroy removes, so a page closed early does not
		// receive it.
		Message m = handler.obtainMessage(0);		
		handler.sendMessageDelayed(m, 5000); // wait 5 seconds. 
		
		AnimationUtils.loadAnimation(GuideExtraPage.this,
				R.anim.guide_bg_anim);
		hitPlayed = false;
		this.fetchHelper = new FetchHelper(this);
		this.fetchHelper.setListener(this);
		this.fetchHelper.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the helper ends onHit callbacks to a destroyed page.
		this.fetchHelper.stop();
		this.handler.removeMessages(0);
	}
}
