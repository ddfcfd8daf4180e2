/*
 * Turns a click on a chat row into a handler message with code 10. The message carries the clicked
 * ChatMessage and the row position so the adapter's owner can act on it.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.ChatMessage;

class ChatMessageActionListener implements View.OnClickListener {

	private ChatMessageListAdapter adapter;
	private final ChatMessage chatMessage;
	private final int position;

	ChatMessageActionListener(ChatMessageListAdapter adapter, ChatMessage chatMessage,
			int position) {
		this.adapter = adapter;
		this.chatMessage = chatMessage;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		// When the adapter has no handler, nothing is sent and the click has no effect.
		if (adapter.handler != null) {
			Message m = adapter.handler.obtainMessage();
			m.what = 10;
			m.obj = this.chatMessage;
			m.arg1 = this.position;
			m.sendToTarget();
		}
	}

}
