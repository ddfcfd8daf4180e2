/*
 * Click handler for a MoveFirstFinishDialog button: it closes the dialog. When
 * moveData.failedRiceList is non-empty it shows an error dialog; otherwise it opens the map.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.DialogInterface;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;

class RiceMovesActivity$MoveFirstFinishDialog$1 implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (dialog.activity.moveData.failedRiceList.size() > 0) {
		    RiceMovesActivity act = dialog.activity;
		    // The error dialog is built only while the activity is not finishing, and any one
		    // still showing is dismissed first.
		    if (act != null && !act.isFinishing()) {
		        if (act.moveErrorDialog != null && act.moveErrorDialog.isShowing()) {
		            act.moveErrorDialog.dismiss();
		            act.moveErrorDialog = null;
		        }
		        
		        // The dialog is stored on the activity so that a later click can find and replace
		        // it. Its only button just closes it.
		        act.moveErrorDialog = new AlertDialogBuilder(act).setTitle(R.string.move_net_err)
	                .setMessage(R.string.move_unlockmap_notify)
	                .setNegativeButton("确定",new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                }).create();
		        
		        act.moveErrorDialog.show();
		    }
		} else {
		    dialog.activity.openMap(); // 今立即去地图解锁
		}	
	}

	private MoveFirstFinishDialog dialog;
    
    RiceMovesActivity$MoveFirstFinishDialog$1(MoveFirstFinishDialog dialog) {
    	this.dialog = dialog;
    }
}
