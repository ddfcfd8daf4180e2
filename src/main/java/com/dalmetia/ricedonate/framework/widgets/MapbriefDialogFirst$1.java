/*
 * Click handler that calls MapbriefDialogFirst.access$2500() and dismisses the dialog. When the
 * static mode is 0, it also calls access$2600() and starts RiceChatPage.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

import com.dalmetia.ricedonate.fetchrice.ricechat.RiceChatPage;

class MapbriefDialogFirst$1 implements View.OnClickListener
{
	private MapbriefDialogFirst dialog;
	
	MapbriefDialogFirst$1(MapbriefDialogFirst dialog)
	{
		this.dialog = dialog;
	}
	
	public void onClick(View view)
	{
		MapbriefDialogFirst.access$2500();
		this.dialog.dismiss();
		if (MapbriefDialogFirst.mode == 0)
		{
			MapbriefDialogFirst.access$2600();
			RiceChatPage.start();
		}
	}

}
