/*
 * Sends message code 11 to the adapter's handler on click. The ChatMessage goes in obj and its row
 * position in arg1, so one message carries both the item and where it sits.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.ChatMessage;

class ChatMessageOptionListener implements View.OnClickListener {

	private ChatMessageListAdapter adapter;
	private final ChatMessage chatMessage;
	private final int position;

	ChatMessageOptionListener(ChatMessageListAdapter adapter, ChatMessage chatMessage,
			int position) {
		this.adapter = adapter;
		this.chatMessage = chatMessage;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		if (adapter.handler != null) {
			Message m = adapter.handler.obtainMessage();
			m.what = 11;
			m.obj = this.chatMessage;
			// The position is fixed at construction, so it names the row as it was when the
			// listener was created.
			m.arg1 = this.position;
			m.sendToTarget();
		}
	}

}
