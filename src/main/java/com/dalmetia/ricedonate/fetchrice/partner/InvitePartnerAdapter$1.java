/*
 * Click listener for a list row: it carries the two ints captured when the row was bound and posts
 * them as arg1 and arg2 of message 1003, doing nothing if the adapter has no handler.
 */
package com.dalmetia.ricedonate.fetchrice.partner;

import android.os.Message;
import android.view.View;

class InvitePartnerAdapter$1 implements View.OnClickListener {
	private final int riceGrid;
	private final int count;
	private InvitePartnerAdapter adapter;

	InvitePartnerAdapter$1(InvitePartnerAdapter adapter, int riceGrid, int count) {
		this.adapter = adapter;
		this.riceGrid = riceGrid;
		this.count = count;
	}

	@Override
	public void onClick(View v) {
		if (adapter.handler != null) {
			Message m = adapter.handler
					.obtainMessage(1003);
			m.arg1 = riceGrid;
			m.arg2 = count;
			m.sendToTarget();
		}
	}

}
