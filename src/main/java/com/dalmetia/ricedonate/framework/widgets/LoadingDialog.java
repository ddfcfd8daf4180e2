package com.dalmetia.ricedonate.framework.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dalmetia.ricedonate.R;

/**
 * A single shared loading dialog, tied to the class of the context that opened it.
 */
public class LoadingDialog extends Dialog {
	private static String ownerClassName = "";
	private static LoadingDialog instance = null;
	
	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	/**
	 * A loading dialog of the caller's own, apart from the shared one: the caller shows, cancels
	 * and dismisses it.
	 */
	public static LoadingDialog create(Context context) {
		LoadingDialog dialog = new LoadingDialog(context, R.style.FullscreenDialog);
		dialog.setContentView(R.layout.loading_dialog2);
		return dialog;
	}

	/**
	 * Also clears the owner, so the next showLoading builds a new dialog.
	 */
	public static void dismissLoading() {
		if (instance != null) {
			instance.dismiss();
			instance = null;
			ownerClassName = "";
		}
	}

	public static void showLoading(Context context) {
		showLoading(context, false);
	}
	
	public static void showLoading(final Context context, OnCancelListener listener){
		showLoading(context, listener, false);
	}
	
	public static void showLoading(final Context context, OnCancelListener listener, boolean isClickable) {
		// A call from a different context class or another activity dismisses the old instance and
		// builds a new one.
		if(instance != null && (!ownerClassName.equals("" + context.getClass())
				|| (context instanceof Activity && instance.getOwnerActivity() != context))){
			try {
				instance.dismiss();
			} catch (IllegalArgumentException e) {
				// the old owner's window is already gone
			}
			instance = null;
		}
		if (instance == null) {
			instance = new LoadingDialog(context, R.style.FullscreenDialog);
			instance.setContentView(R.layout.loading_dialog2);
			if (context instanceof Activity) {
				instance.setOwnerActivity((Activity) context);
			}
			// The close button is only wired when the dialog is created; a reused dialog keeps its
			// first setting.
			if (isClickable) {
				// close button dismisses the dialog and finishes the owning activity
				View view = instance.findViewById(R.id.iv_finish);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoadingDialog.dismissLoading();
						if (context instanceof Activity) {
							((Activity) context).finish();
						}
					}
				});
			}
			ownerClassName = "" + context.getClass();
		}
		// The cancel listener is replaced on every call, even when the dialog is reused.
		instance.setOnCancelListener(listener);
		instance.show();
		
	}

	/**
	 * Default cancel behaviour: cancelling forgets the instance and finishes the owning activity.
	 */
	public static void showLoading(final Context context, boolean isClickable) {

		showLoading(context, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				instance = null;
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		}, isClickable);
	}
}
