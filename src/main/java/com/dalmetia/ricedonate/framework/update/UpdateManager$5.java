package com.dalmetia.ricedonate.framework.update;

import android.content.DialogInterface;

/**
 * Closes the update dialog and skips the update, in the same way as UpdateManager$3.
 */
class UpdateManager$5 implements DialogInterface.OnClickListener {
	
	private UpdateChecker updateManager;
	
	UpdateManager$5(UpdateChecker updateManager) {
		this.updateManager = updateManager;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		updateManager.skipUpdate();
	}
}
