/*
 * A Dialog that, each time it is shown, puts a freshly built orange round spinner into its
 * material_view image and starts it.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Dialog;
import android.widget.ImageView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.widgets.material.ProgressConfig;
import com.dalmetia.ricedonate.framework.widgets.material.RoundProgressDrawable;

public class ProgressDialog extends Dialog {
	
	private ImageView materialView;
	private RoundProgressDrawable spinner;
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void show() {
		super.show();

		// super.show() runs first so the dialog's content exists before findViewById. The spinner
		// and its config use the application's base context, not the dialog's, and every show
		// replaces the previous drawable with a new one.
		materialView = (ImageView) findViewById(R.id.material_view);
		ProgressConfig config = new ProgressConfig(DonateApplication.getInstance().getBaseContext());
		config.setColor(DonateApplication.getInstance().getBaseContext().getResources().getColor(R.color.orange1));
		spinner = new RoundProgressDrawable(config);
		materialView.setImageDrawable(spinner);
		spinner.start();
	}
	
	protected ProgressDialog() {
		super(null);
		
	}
}
