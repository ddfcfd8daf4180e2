/*
 * Builds an AlertDialog preset with a fixed title that the user can cancel; callers add the list
 * themselves.
 */
package com.torletor.demo.frame.social.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builder of the "share to" list dialog.
 */
public class ShareWayDialogBuilder extends AlertDialog.Builder {

	public ShareWayDialogBuilder(Context context) {
		super(context);
		setTitle("分享到");
		setCancelable(true);
	}
}
