/*
 * Behaves the same as the item listener: a click posts code 4 to the adapter's handler with the
 * position in arg1 and the RiceMessage in obj. The handler therefore cannot tell the two listeners
 * apart from the message alone.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.RiceMessage;

class RiceMessageSelectListener implements View.OnClickListener {

	private RiceMessageListAdapter adapter;
	private final int position;
	private final RiceMessage riceMessage;

	RiceMessageSelectListener(RiceMessageListAdapter adapter, int position, RiceMessage riceMessage) {
		this.adapter = adapter;
		this.position = position;
		this.riceMessage = riceMessage;
	}

	@Override
	public void onClick(View view) {
		if (adapter.handler != null) {
			Message m = adapter.handler.obtainMessage(4);
			m.arg1 = this.position;
			m.obj = this.riceMessage;
			m.sendToTarget();
		}
	}

}
