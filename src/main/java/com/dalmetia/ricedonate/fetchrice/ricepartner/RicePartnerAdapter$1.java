/*
 * Click listener that sends message 1003 to the adapter's handler when a row is tapped, with the
 * partner index in arg1. A null handler drops the tap.
 */
package com.dalmetia.ricedonate.fetchrice.ricepartner;

import android.os.Message;
import android.view.View;

class RicePartnerAdapter$1 implements View.OnClickListener {
	private RicePartnerAdapter adapter;
	private final int partnerIndex;

	RicePartnerAdapter$1(RicePartnerAdapter adapter, int partnerIndex) {
		this.adapter = adapter;
		this.partnerIndex = partnerIndex;
	}

	@Override
	public void onClick(View v) {
		if (adapter.handler != null) {
			Message msg = adapter.handler.obtainMessage(1003);
			msg.arg1 = partnerIndex;
			msg.sendToTarget();
		}
	}
}
