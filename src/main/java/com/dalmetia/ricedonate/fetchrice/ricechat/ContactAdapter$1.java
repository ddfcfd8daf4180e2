/*
 * Click listener for one contact row that posts message 0 to the adapter's handler with the
 * position in arg1 and 4 in arg2. Other listeners send message 0 with 5 and 7 in arg2.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.os.Message;
import android.view.View;

class ContactAdapter$1 implements View.OnClickListener {
    private ContactAdapter adapter;
    private final int position;

    ContactAdapter$1(ContactAdapter contactAdapter, int i) {
        this.adapter = contactAdapter;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Message obtainMessage = this.adapter.handler.obtainMessage(0);
        obtainMessage.arg1 = this.position;
        obtainMessage.arg2 = 4;
        obtainMessage.sendToTarget();
    }
}
