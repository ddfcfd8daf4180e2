/*
 * Click listener that posts message 5 to the adapter's handler with only the row position in arg1;
 * arg2 is not set.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.os.Message;
import android.view.View;

class ContactAdapter$4 implements View.OnClickListener {
    private ContactAdapter adapter;
    private final int position;

    ContactAdapter$4(ContactAdapter contactAdapter, int i) {
        this.adapter = contactAdapter;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The click is skipped while the adapter has no handler.
        if (this.adapter.handler != null) {
            Message obtainMessage = this.adapter.handler.obtainMessage(5);
            obtainMessage.arg1 = this.position;
            obtainMessage.sendToTarget();
        }
    }
}
