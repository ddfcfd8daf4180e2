/*
 * Callback that receives a dialog once the dialog reports itself ready.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.app.Dialog;

public interface DialogReadyListener {
	public void onReady(Dialog dialog);
}
