/*
 * Click listener for one chat row that posts message 100003 to the host handler, with the row
 * position in arg1.
 */
package com.dalmetia.ricedonate.im.chat;

import android.os.Message;
import android.view.View;

class ChatAdapter$2 implements View.OnClickListener {
	private final int position;
	private ChatAdapterHost host;
	ChatAdapter$2(ChatAdapterHost host, int chatPosition) {
		this.host = host;
		position = chatPosition;
	}

	@Override
	public void onClick(View v) {
		if (host.handler != null) {
			Message msg = host.handler.obtainMessage(100003);
			msg.arg1 = position;
			msg.sendToTarget();
		}
	}
}
