/*
 * Click listener tied to one card position. Each click posts message 100002 to the adapter's
 * handler, with the position in arg1 and 1 in arg2.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.os.Message;
import android.view.View;

class RiceCardAdapter$2 implements View.OnClickListener {
    private RiceCardAdapter adapter;
    private final int position;

    RiceCardAdapter$2(RiceCardAdapter riceCardAdapter, int i) {
        this.adapter = riceCardAdapter;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Message obtainMessage = this.adapter.handler.obtainMessage(100002);
        obtainMessage.arg1 = this.position;
        obtainMessage.arg2 = 1;
        // The message is queued on the handler's looper, so the handler acts on it after onClick
        // returns.
        obtainMessage.sendToTarget();
    }
}
