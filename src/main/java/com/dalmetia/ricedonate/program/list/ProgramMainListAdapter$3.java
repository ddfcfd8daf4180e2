/*
 * Click listener that posts message 4 with the program's id in arg1 and no obj, if the adapter has
 * a handler. ProgramMainListAdapter$1 sends the same code with arg1 set to -1 and an item in obj.
 */
package com.dalmetia.ricedonate.program.list;

import android.os.Message;
import android.view.View;

class ProgramMainListAdapter$3 implements View.OnClickListener {
    private ProgramMainListAdapter adapter;
    private final ProgramItem item;

    ProgramMainListAdapter$3(ProgramMainListAdapter adapter, ProgramItem programItem) {
        this.adapter = adapter;
        this.item = programItem;
    }

    @Override
    public void onClick(View view) {
        if (this.adapter.handler != null) {
            Message obtainMessage = this.adapter.handler.obtainMessage(4);
            obtainMessage.arg1 = this.item.id;
            obtainMessage.sendToTarget();
        }
    }
}
