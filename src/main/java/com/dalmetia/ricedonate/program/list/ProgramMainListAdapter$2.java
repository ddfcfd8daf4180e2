/*
 * Click listener for a program row. It posts message 14 to the adapter's handler, with the program
 * item in obj, the row position in arg1 and the item's status in arg2.
 */
package com.dalmetia.ricedonate.program.list;

import android.os.Message;
import android.view.View;

class ProgramMainListAdapter$2 implements View.OnClickListener {
    private ProgramMainListAdapter adapter;
    private final ProgramItem item;
    private final int position;

    ProgramMainListAdapter$2(ProgramMainListAdapter adapter, ProgramItem programItem, int i) {
        this.adapter = adapter;
        this.item = programItem;
        this.position = i;
    }

    @Override
    public void onClick(View view) {
        Message obtainMessage = this.adapter.handler.obtainMessage(14);
        obtainMessage.obj = this.item;
        obtainMessage.arg1 = this.position;
        obtainMessage.arg2 = this.item.status;
        obtainMessage.sendToTarget();
    }
}
