/*
 * Click handler that calls MapbriefDialog2.access$2500() and then dismisses the dialog passed to
 * its constructor.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

class MapbriefDialog2$1 implements View.OnClickListener
{
	private MapbriefDialog2 dialog;
	
	MapbriefDialog2$1(MapbriefDialog2 dialog)
	{
		this.dialog = dialog;
	}
	
	public void onClick(View view)
	{
		MapbriefDialog2.access$2500();
		this.dialog.dismiss();
	}
}
