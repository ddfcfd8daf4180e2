/*
 * Click handler that notifies the dialog's confirmListener if one is set, and then always
 * dismisses the dialog.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

class MapbriefDialog$1 implements View.OnClickListener
{
	private MapbriefDialog dialog;
	
	MapbriefDialog$1(MapbriefDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void onClick(View view)
	{
		if (this.dialog.confirmListener != null)
			this.dialog.confirmListener.onConfirm();
		this.dialog.dismiss();
	}
}
