/*
 * Click listener for a list row: it posts message 1003 with the row position as arg1 to the
 * adapter's handler, doing nothing when that handler is null.
 */
package com.dalmetia.ricedonate.fetchrice.partner;

import android.os.Message;
import android.view.View;

class RicePartnerAdapter$1 implements View.OnClickListener {
    private final int position;
    private RicePartnerAdapter adapter;

    RicePartnerAdapter$1(RicePartnerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter.handler != null) {
            Message m = adapter.handler.obtainMessage(1003);
            m.arg1 = position;
            m.sendToTarget();
        }
    }

}
