/*
 * Click listener for one contact row. It acts only while the row's holder is in the NO_DATA load
 * state, and then it posts message 0 with the position in arg1 and 5 in arg2.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.fetchrice.ricechat.model.ContactViewHolder;
import com.dalmetia.ricedonate.fetchrice.ricechat.model.LoadState;

class ContactAdapter$2 implements View.OnClickListener {
    private ContactAdapter adapter;
    private final int position;
    private final ContactViewHolder holder;

    ContactAdapter$2(ContactAdapter contactAdapter, ContactViewHolder contactViewHolder, int i) {
        this.adapter = contactAdapter;
        this.holder = contactViewHolder;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The state is read from the holder when the click happens, so a click in any other state
        // does nothing.
        if (this.holder.state == LoadState.NO_DATA) {
            Message obtainMessage = this.adapter.handler.obtainMessage(0);
            obtainMessage.arg1 = this.position;
            obtainMessage.arg2 = 5;
            obtainMessage.sendToTarget();
        }
    }
}
