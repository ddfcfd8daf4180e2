package com.torletor.demo.frame;

import android.content.DialogInterface;

/**
 * Cancel listener of the share-way list: backing out picks nothing, so no share starts and no
 * result is due.
 */
class CancelableDialog implements DialogInterface.OnCancelListener {
	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
