/*
 * Dialog button listener that shows the loading dialog on the handler's page and sends request 50
 * with the current uid, with a RiceCheckCallback for that page receiving the reply.
 */
package com.dalmetia.ricedonate.main.page;

import android.content.DialogInterface;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;

import java.util.HashMap;

class HandlerDialogClickListener implements DialogInterface.OnClickListener {
	private MyHandler handler;

	HandlerDialogClickListener(MyHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button index is not read, so every dialog button wired to this listener starts the
		// same request.
		LoadingDialog.showLoading(handler.page);
		HashMap<String, String> paras = new HashMap<String, String>();
		paras.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().request(50, paras,
				new RiceCheckCallback(handler.page));
	}
}
