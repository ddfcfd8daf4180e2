package com.torletor.demo.frame;

import android.content.DialogInterface;

/**
 * Cancel listener of the share-way list shown with a way listener: backing out picks nothing and
 * tells the listener nothing.
 */
class ShareWayCancelListener implements DialogInterface.OnCancelListener {
	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
