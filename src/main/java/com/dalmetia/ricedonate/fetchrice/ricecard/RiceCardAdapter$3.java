/*
 * Click listener tied to one card position that posts message 100002 with the position in arg1 and
 * 0 in arg2. RiceCardAdapter$2 sends the same message with 1 in arg2, so arg2 alone tells the two
 * clicks apart.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.os.Message;
import android.view.View;

class RiceCardAdapter$3 implements View.OnClickListener {
    private RiceCardAdapter adapter;
    private final int position;

    RiceCardAdapter$3(RiceCardAdapter riceCardAdapter, int i) {
        this.adapter = riceCardAdapter;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Message obtainMessage = this.adapter.handler.obtainMessage(100002);
        obtainMessage.arg1 = this.position;
        obtainMessage.arg2 = 0;
        obtainMessage.sendToTarget();
    }
}
