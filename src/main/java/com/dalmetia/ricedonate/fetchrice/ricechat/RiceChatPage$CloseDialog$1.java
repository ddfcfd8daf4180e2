/*
 * Dismisses the enclosing CloseDialog when the view it listens to is clicked.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.view.View;

class RiceChatPage$CloseDialog$1 implements View.OnClickListener {
	RiceChatPage.CloseDialog val$dialog;

	@Override
	public void onClick(View v) {
		this.val$dialog.dismiss();
	}
}
