package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.view.View;

/**
 * Click handler that dismisses the popup it holds; popup must be set first.
 */
class ClosablePopup$1 implements View.OnClickListener {
	ClosablePopup popup;

	@Override
	public void onClick(View v) {
		popup.dismiss();
	}
}
