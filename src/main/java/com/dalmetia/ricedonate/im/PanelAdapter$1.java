/*
 * Sends message 100001 to the PanelHost's handler when clicked, packing the item index and a low
 * flag bit of 0 into arg1.
 */
package com.dalmetia.ricedonate.im;

import android.os.Message;
import android.view.View;

class PanelAdapter$1 implements View.OnClickListener {
	private PanelHost holder;
	private final int index;

	PanelAdapter$1(PanelHost paramPanelHost, int paramInt) {
		this.holder = paramPanelHost;
		this.index = paramInt;
	}

	@Override
	public void onClick(View paramView) {
		if (this.holder.handler != null) {
			Message localMessage = this.holder.handler
					.obtainMessage(100001);
			// arg1 is the index shifted left one bit; index 3 gives 6. Nothing is sent while the
			// handler is null.
			localMessage.arg1 = (0x0 | this.index << 1);
			localMessage.sendToTarget();
		}
	}
}
