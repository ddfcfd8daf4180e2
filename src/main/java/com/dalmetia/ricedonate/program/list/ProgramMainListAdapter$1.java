/*
 * Click listener for a list item: if the adapter has a handler, it posts message 4 with the
 * ListItem in obj and arg1 set to -1. With no handler the click is ignored.
 */
package com.dalmetia.ricedonate.program.list;

import android.os.Message;
import android.view.View;

class ProgramMainListAdapter$1 implements View.OnClickListener {
    private ProgramMainListAdapter adapter;
    private final ListItem item;

    ProgramMainListAdapter$1(ProgramMainListAdapter adapter, ListItem listItem) {
        this.adapter = adapter;
        this.item = listItem;
    }

    @Override
    public void onClick(View view) {
        if (this.adapter.handler != null) {
            Message obtainMessage = this.adapter.handler.obtainMessage(4);
            obtainMessage.obj = this.item;
            obtainMessage.arg1 = -1;
            obtainMessage.sendToTarget();
        }
    }
}
