/*
 * Closes the dialog, starts the update download, then saves preferences with DefaultsHelper.
 */
package com.dalmetia.ricedonate.framework.update;

import android.content.DialogInterface;
import android.util.Log;

import com.dalmetia.ricedonate.util.DefaultsHelper;

class UpdateManager$2 implements DialogInterface.OnClickListener {
	
	private UpdateChecker updateManager;
	
	UpdateManager$2(UpdateChecker updateManager) {
		this.updateManager = updateManager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// An exception from either step is only logged, so the save is skipped if the download
		// call throws.
		try {
			updateManager.startDownload();
			DefaultsHelper helper = new DefaultsHelper();
			helper.save();
		} catch(Exception e) {
			Log.e("err", "e:" + e);
		}
	}
}
