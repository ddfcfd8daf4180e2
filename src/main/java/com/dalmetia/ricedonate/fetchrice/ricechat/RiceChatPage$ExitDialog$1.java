/*
 * On click, dismisses the ExitDialog and then finishes the RiceChatPage stored in its page field,
 * which leaves that screen.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.view.View;

class RiceChatPage$ExitDialog$1 implements View.OnClickListener {
	RiceChatPage.ExitDialog val$dialog;

	@Override
	public void onClick(View v) {
		this.val$dialog.dismiss();
		this.val$dialog.page.finish();
	}
}
