/*
 * Forwards a click to the rice adapter's handler as message code 21, with the RiceMessage as
 * payload. When no handler is set, the click does nothing.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.RiceMessage;

class RiceMessageActionListener implements View.OnClickListener {

	private RiceMessageListAdapter adapter;
	private final RiceMessage riceMessage;

	RiceMessageActionListener(RiceMessageListAdapter adapter, RiceMessage riceMessage) {
		this.adapter = adapter;
		this.riceMessage = riceMessage;
	}

	@Override
	public void onClick(View view) {
		if (adapter.handler != null) {
			Message m = adapter.handler.obtainMessage(21);
			// No position is sent; the receiver gets only the message object.
			m.obj = this.riceMessage;
			m.sendToTarget();
		}
	}

}
