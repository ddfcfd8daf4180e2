/*
 * Click handler that only dismisses the MoveFirstGoDialog it was constructed with.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.view.View;

class RiceMovesActivity$MoveFirstGoDialog$1 implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}

	private MoveFirstGoDialog dialog;
    
    RiceMovesActivity$MoveFirstGoDialog$1(MoveFirstGoDialog dialog) {
    	this.dialog = dialog;
    }
}
