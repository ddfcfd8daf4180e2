/*
 * Click listener holding a WinEquipmentDialog: a click calls the static access$2500 on that class,
 * then dismisses the held dialog.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

class WinEquipmentDialog$1 implements View.OnClickListener{
	private WinEquipmentDialog dialog;
	WinEquipmentDialog$1(WinEquipmentDialog dialog){
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		WinEquipmentDialog.access$2500();
		dialog.dismiss();
	}
	
}
