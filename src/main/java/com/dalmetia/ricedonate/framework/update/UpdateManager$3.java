package com.dalmetia.ricedonate.framework.update;

import android.content.DialogInterface;

/**
 * Closes the update dialog and tells the UpdateChecker to skip this update.
 */
class UpdateManager$3 implements DialogInterface.OnClickListener {
	
	private UpdateChecker updateManager;
	
	UpdateManager$3(UpdateChecker updateManager) {
		this.updateManager = updateManager;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		updateManager.skipUpdate();
	}
}
