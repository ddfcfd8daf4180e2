/*
 * Forwards a row tap to the holder's handler as message what 100003, with arg1 set to the position
 * fixed at construction. Taps are dropped while that handler is null.
 */
package com.dalmetia.ricedonate.other.rank;

import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

class RankItemClickListener implements OnClickListener {
	private final int position;
    private RankItemHolder holder;

	RankItemClickListener(RankItemHolder holder, int position) {
		this.holder = holder;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		if (holder.handler != null) {
			Message msg = holder.handler.obtainMessage(100003);
			msg.arg1 = position;
			msg.sendToTarget();
		}
	}
}
