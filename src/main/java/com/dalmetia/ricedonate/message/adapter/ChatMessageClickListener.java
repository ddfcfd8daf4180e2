/*
 * Forwards a click on a chat message to the adapter's handler as message code 4, with the
 * ChatMessage as payload. Unlike the action and option listeners, it sends no row position.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.ChatMessage;

class ChatMessageClickListener implements View.OnClickListener {

	private ChatMessageListAdapter adapter;
	private final ChatMessage chatMessage;

	ChatMessageClickListener(ChatMessageListAdapter adapter, ChatMessage chatMessage) {
		this.adapter = adapter;
		this.chatMessage = chatMessage;
	}

	@Override
	public void onClick(View view) {
		// The whole send is skipped when the adapter has no handler set.
		if (adapter.handler != null) {
			Message m = adapter.handler.obtainMessage();
			m.what = 4;
			m.obj = this.chatMessage;
			m.sendToTarget();
		}
	}

}
