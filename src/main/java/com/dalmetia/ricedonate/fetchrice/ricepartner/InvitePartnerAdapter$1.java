/*
 * Click listener that sends message 1003 to the adapter's handler when a row is tapped, with the
 * partner index in arg1 and the action in arg2. A null handler drops the tap.
 */
package com.dalmetia.ricedonate.fetchrice.ricepartner;

import android.os.Message;
import android.view.View;

class InvitePartnerAdapter$1 implements View.OnClickListener {
	private InvitePartnerAdapter adapter;
	private final int partnerIndex;
	private final int action;

	InvitePartnerAdapter$1(InvitePartnerAdapter adapter, int partnerIndex, int action) {
		this.adapter = adapter;
		this.partnerIndex = partnerIndex;
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		if (adapter.handler != null) {
			Message msg = adapter.handler.obtainMessage(1003);
			msg.arg1 = partnerIndex;
			msg.arg2 = action;
			msg.sendToTarget();
		}
	}
}
