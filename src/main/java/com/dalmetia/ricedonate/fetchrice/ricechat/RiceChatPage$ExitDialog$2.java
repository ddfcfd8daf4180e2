/*
 * On click, posts a message with what 29, row 0 and sub-code 5 to the page handler, which opens
 * the contact picker for slot 0, and then dismisses the dialog.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.os.Message;
import android.view.View;

class RiceChatPage$ExitDialog$2 implements View.OnClickListener {
	RiceChatPage.ExitDialog val$dialog;

	@Override
	public void onClick(View v) {
		Message msg = this.val$dialog.page.handler.obtainMessage(29);
		msg.arg1 = 0;
		msg.arg2 = 5;
		msg.sendToTarget();
		this.val$dialog.dismiss();
	}
}
