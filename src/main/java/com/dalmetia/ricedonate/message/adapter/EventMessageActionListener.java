/*
 * Posts message code 11 to the event adapter's handler when clicked, with the EventMessage as
 * payload. Unlike the click, detail and type listeners, it does not mark the message read.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.EventMessage;

class EventMessageActionListener implements View.OnClickListener {

	private EventMessageListAdapter adapter;
	private final EventMessage eventMessage;

	EventMessageActionListener(EventMessageListAdapter adapter, EventMessage eventMessage) {
		this.adapter = adapter;
		this.eventMessage = eventMessage;
	}

	@Override
	public void onClick(View view) {
		if (adapter.handler != null) {
			// obtainMessage(11) sets what in one step, and sendToTarget delivers the message back
			// to the handler it came from.
			Message m = adapter.handler.obtainMessage(11);
			m.obj = this.eventMessage;
			m.sendToTarget();
		}
	}

}
