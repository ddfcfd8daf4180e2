/*
 * Click listener for one grid cell that posts message 4 to the adapter's handler, with the cell
 * position in arg1 and the program id in arg2; the list adapter's message 4 instead carries the id
 * in arg1, and here a missing handler drops the click.
 */
package com.dalmetia.ricedonate.program.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.program.model.Program;

class ProgramListGridAdapter$1 implements View.OnClickListener {
	private ProgramListGridAdapter adapter;
    private final int position;
    private final Program item;

    ProgramListGridAdapter$1(ProgramListGridAdapter programListGridAdapter, int i, Program program) {
        this.adapter = programListGridAdapter;
        this.position = i;
        this.item = program;
    }

    @Override
    public void onClick(View v) {
        if (this.adapter.handler != null) {
            Message msg = this.adapter.handler.obtainMessage(4);
            msg.arg1 = this.position;
            msg.arg2 = this.item.id;
            msg.sendToTarget();
        }
    }
}
