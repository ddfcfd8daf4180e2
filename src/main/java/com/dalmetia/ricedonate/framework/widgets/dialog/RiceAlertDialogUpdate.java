/*
 * Dialog variant that sends positive and negative taps to an UpdateBuilder's listeners and then
 * dismisses. It shows contentView only while the Activity is alive and does not let the back key
 * close it.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalmetia.ricedonate.R;

public class RiceAlertDialogUpdate  extends Dialog  implements DialogInterface, View.OnClickListener {

	private LinearLayout contentView;
	
	private UpdateBuilder builder;
	
	public static class UpdateBuilder {
		
		private Context context;

		private OnClickListener positiveListener;
		
		private OnClickListener negativeListener;
		
		public Context getContext() {
			return context;
		}
	}
	
	/**
	 * Same rule as in RiceAlertDialog: null or a finishing Activity counts as dead, and a
	 * non-Activity context throws on the cast.
	 */
	private boolean isContextAlive(Context ctx) {
		if(ctx == null || ((Activity)ctx).isFinishing()) {
			return false;
		}
		return true;
	}

	protected RiceAlertDialogUpdate() {
		super(null);
	}
    
	/**
	 * The listener runs before dismiss(), and unrelated ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.positiveButton:
			if(builder.positiveListener != null)
				builder.positiveListener.onClick(this, BUTTON_POSITIVE);
			dismiss();
			break;
			
		case R.id.negativeButton:
			if(builder.negativeListener != null)
				builder.negativeListener.onClick(this, BUTTON_NEGATIVE);
			dismiss();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void show() {
		if(isContextAlive(builder.getContext())) {
			setContentView(contentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			super.show();			
		}
	}
	
	/**
	 * Returning false without calling super for the back key's down event means Dialog never
	 * starts tracking it. The key-up is then not treated as a back press, and the dialog stays
	 * open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
            return false;
        }
        return super.onKeyDown(keyCode, event);
	}
}
