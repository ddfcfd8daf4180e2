/*
 * Click listener for one row of the program list: on click it posts message 14 to the adapter's
 * handler, with the Program as obj, the row position as arg1 and the program's type as arg2.
 */
package com.dalmetia.ricedonate.program.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.program.model.Program;

class ProgramListAdapter$1 implements View.OnClickListener {
    private ProgramListAdapter adapter;
    private final Program item;
    private final int position;

    ProgramListAdapter$1(ProgramListAdapter adapter, Program item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Message msg = this.adapter.handler.obtainMessage(14);
        msg.obj = this.item;
        msg.arg1 = this.position;
        msg.arg2 = this.item.type;
        msg.sendToTarget();
    }
}
