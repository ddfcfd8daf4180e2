/*
 * Behaves the same as the click listener. A click sends handler message code 9 carrying the
 * EventMessage, then marks that message read by its id.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.EventMessage;

class EventMessageDetailListener implements View.OnClickListener {

	private EventMessageListAdapter adapter;
	private final EventMessage eventMessage;

	EventMessageDetailListener(EventMessageListAdapter adapter, EventMessage eventMessage) {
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
		// Marking read happens after the handler send and does not depend on a handler being
		// present.
		EventMessageListAdapter.markRead(this.adapter, this.eventMessage.id);
	}

}
