package com.dalmetia.ricedonate.framework.update;

import android.content.DialogInterface;

/**
 * Closes the update dialog and starts the download; unlike UpdateManager$2, it saves no
 * preferences.
 */
class UpdateManager$4 implements DialogInterface.OnClickListener {

	private UpdateChecker updateManager;
	
	UpdateManager$4(UpdateChecker updateManager) {
		this.updateManager = updateManager;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		updateManager.startDownload();
	}
}
