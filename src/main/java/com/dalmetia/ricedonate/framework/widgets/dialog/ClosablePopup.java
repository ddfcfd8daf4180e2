/*
 * Popup window type with a click listener that dismisses the popup stored in its field.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.view.View;
import android.widget.PopupWindow;

public class ClosablePopup extends PopupWindow{

	static class DismissListener implements View.OnClickListener {
		ClosablePopup popup;

		@Override
		public void onClick(View v) {
			popup.dismiss();
		}
	}
}
