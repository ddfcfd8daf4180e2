/*
 * A dialog built on the application's base context. Each show installs and starts a fresh orange
 * spinning-arc drawable in its material_view image. A static instance and owner name are cleared
 * together by dismissDialog.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Dialog;
import android.widget.ImageView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.widgets.material.ProgressConfig;
import com.dalmetia.ricedonate.framework.widgets.material.RoundProgressDrawable;

public class LoadingDialog2 extends Dialog {
	private static LoadingDialog2 instance = null;
	private static String ownerClassName = "";
	private RoundProgressDrawable progressDrawable;

	private ImageView materialImageView;
	
	/**
	 * Does nothing when no instance is held; otherwise it dismisses the instance and resets both
	 * statics, so later use starts over.
	 */
	public static void dismissDialog() {
		if (instance != null) {
			instance.dismiss();
			instance = null;
			ownerClassName = "";
		}
	}
	
	protected LoadingDialog2() {
		super(DonateApplication.getInstance().getBaseContext());
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void show() {
		super.show();
		
		materialImageView = (ImageView) findViewById(R.id.material_view);
		ProgressConfig progressConfig = new ProgressConfig(DonateApplication.getInstance().getBaseContext());
		int color = DonateApplication.getInstance().getBaseContext().getResources().getColor(
                R.color.orange1);
        progressConfig.setColor(color);
		
		// Wrapping sets the painter's invalidate callback, which must exist before start, because
		// every animation frame calls it.
		progressDrawable = new RoundProgressDrawable(progressConfig);
		materialImageView.setImageDrawable(progressDrawable);
        
        // Resets the arc state and begins the endlessly repeating 1200 ms cycle.
        progressDrawable.start();
	}
}
