/*
 * Picks a handler message code from the event message's type and sends it with the EventMessage as
 * payload. It then marks the message read by id, with or without a handler.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.EventMessage;

class EventMessageTypeListener implements View.OnClickListener {

	private EventMessageListAdapter adapter;
	private final EventMessage eventMessage;

	EventMessageTypeListener(EventMessageListAdapter adapter, EventMessage eventMessage) {
		this.adapter = adapter;
		this.eventMessage = eventMessage;
	}

	@Override
	public void onClick(View view) {
		if (adapter.handler != null) {
			// the handler event depends on the message type; unknown types send 0
			int eventType = 0;
			Message m = adapter.handler.obtainMessage();
			// Type 2701 maps to 8, types 2702, 2704 and 2705 share 4, and 2703 maps to 10. For
			// example, a message of type 2704 is sent with what = 4.
			if (this.eventMessage.type == 2701) {
				eventType = 8;
			} else if (this.eventMessage.type == 2702
					|| this.eventMessage.type == 2704
					|| this.eventMessage.type == 2705) {
				eventType = 4;
			} else if (this.eventMessage.type == 2703) {
				eventType = 10;
			}
			m.what = eventType;
			m.obj = this.eventMessage;
			m.sendToTarget();
		}
		// This sits outside the handler check, so the read mark is applied even when no message is
		// sent.
		EventMessageListAdapter.markRead(this.adapter, this.eventMessage.id);
	}

}
