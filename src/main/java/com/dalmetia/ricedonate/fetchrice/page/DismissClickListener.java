/*
 * Click listener that dismisses the dialog it was given whenever its view is clicked.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.view.View;

class DismissClickListener implements View.OnClickListener{
	private CancelableDialog dialog;
	
	DismissClickListener(CancelableDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
