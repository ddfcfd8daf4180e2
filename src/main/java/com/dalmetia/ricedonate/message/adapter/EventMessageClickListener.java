/*
 * On click, sends message code 9 with the EventMessage to the adapter's handler. It then marks
 * that message read through the adapter, using the message id.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.EventMessage;

class EventMessageClickListener implements View.OnClickListener {

	private EventMessageListAdapter adapter;
	private final EventMessage eventMessage;

	EventMessageClickListener(EventMessageListAdapter adapter, EventMessage eventMessage) {
		this.adapter = adapter;
		this.eventMessage = eventMessage;
	}

	@Override
	public void onClick(View view) {
		if (adapter.handler != null) {
			Message m = adapter.handler.obtainMessage(9);
			m.obj = this.eventMessage;
			m.sendToTarget();
		}
		// This runs even when no handler is set, so the message is marked read whether or not the
		// click was forwarded.
		EventMessageListAdapter.markRead(this.adapter, this.eventMessage.id);
	}

}
