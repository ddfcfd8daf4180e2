/*
 * Click handler for a project row: it posts message code 4 to the adapter's handler, carrying the
 * project id in arg2. When no handler is set, the click does nothing.
 */
package com.dalmetia.ricedonate.self.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.self.model.ProjectInfo;

class FavProjectAdapter$1 implements View.OnClickListener {
	private final ProjectInfo item;
	private ProjectListAdapter adapter;

	FavProjectAdapter$1(ProjectListAdapter adapter, ProjectInfo item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// The handler may be null, so the click is dropped rather than dereferencing it.
		if (this.adapter.handler != null) {
			Message message = this.adapter.handler
					.obtainMessage(4);
			message.arg2 = this.item.getProjectId();
			message.sendToTarget();
		}
	}
}
