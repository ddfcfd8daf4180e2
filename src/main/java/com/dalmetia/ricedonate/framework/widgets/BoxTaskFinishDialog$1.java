/*
 * Click handler that calls BoxTaskFinishDialog.access$2500() and then dismisses the dialog passed
 * to its constructor.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

class BoxTaskFinishDialog$1 implements View.OnClickListener
{
	private BoxTaskFinishDialog dialog;
	
	BoxTaskFinishDialog$1(BoxTaskFinishDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void onClick(View view)
	{
		BoxTaskFinishDialog.access$2500();
		this.dialog.dismiss();
	}
}
