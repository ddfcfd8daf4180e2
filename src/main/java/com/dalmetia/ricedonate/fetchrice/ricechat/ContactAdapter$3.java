/*
 * Click listener that posts message 0 with the row position in arg1 and 7 in arg2.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.os.Message;
import android.view.View;

class ContactAdapter$3 implements View.OnClickListener {
    private ContactAdapter adapter;
    private final int position;

    ContactAdapter$3(ContactAdapter contactAdapter, int i) {
        this.adapter = contactAdapter;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // With no handler, the click is ignored instead of throwing a NullPointerException.
        if (this.adapter.handler != null) {
            Message obtainMessage = this.adapter.handler.obtainMessage(0);
            obtainMessage.arg1 = this.position;
            obtainMessage.arg2 = 7;
            obtainMessage.sendToTarget();
        }
    }
}
