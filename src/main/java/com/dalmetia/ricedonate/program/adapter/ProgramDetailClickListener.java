/*
 * Sends the RecentDonation captured at construction as obj of message what 3 to the adapter's
 * handler, and does nothing while that handler is null. A row showing a different item needs a new
 * listener.
 */
package com.dalmetia.ricedonate.program.adapter;

import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.dalmetia.ricedonate.program.model.RecentDonation;

class ProgramDetailClickListener implements OnClickListener {
	private final RecentDonation item;
    private ProgramDetailAdapter adapter;

	ProgramDetailClickListener(ProgramDetailAdapter adapter, RecentDonation item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (adapter.handler != null) {
			Message msg = adapter.handler.obtainMessage(3);
			msg.obj = item;
			msg.sendToTarget();
		}
	}

}
