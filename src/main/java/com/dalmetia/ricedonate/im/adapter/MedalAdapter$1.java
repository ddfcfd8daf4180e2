/*
 * Per-row click listener that tells the adapter's handler which position was tapped.
 */
package com.dalmetia.ricedonate.im.adapter;

import android.os.Message;
import android.view.View;

class MedalAdapter$1 implements View.OnClickListener {
    private final MedalAdapter adapter;
    private final int position;

    /**
     * The position is fixed when the listener is created, so each row needs its own instance.
     */
    MedalAdapter$1(MedalAdapter medalAdapter, int i) {
        this.adapter = medalAdapter;
        this.position = i;
    }

    @Override
    public void onClick(View v) {
        // With no handler set the click is dropped; otherwise a message with what 0 carries the
        // position in arg1.
        if (this.adapter.handler != null) {
            Message message = this.adapter.handler.obtainMessage(0);
            message.arg1 = this.position;
            message.sendToTarget();
        }
    }
}
