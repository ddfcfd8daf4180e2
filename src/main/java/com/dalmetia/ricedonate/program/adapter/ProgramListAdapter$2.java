/*
 * Click listener that posts message 4 to the adapter's handler, with the program's id in arg1; if
 * the adapter has no handler, the click is ignored.
 */
package com.dalmetia.ricedonate.program.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.program.model.Program;

class ProgramListAdapter$2 implements View.OnClickListener {
	private ProgramListAdapter adapter;
	private final Program item;

	ProgramListAdapter$2(ProgramListAdapter programListAdapter, Program program) {
		this.adapter = programListAdapter;
		this.item = program;
	}

	@Override
	public void onClick(View v) {
		if (this.adapter.handler != null) {
			Message msg = this.adapter.handler.obtainMessage(4);
			msg.arg1 = this.item.id;
			msg.sendToTarget();
		}
	}
}
