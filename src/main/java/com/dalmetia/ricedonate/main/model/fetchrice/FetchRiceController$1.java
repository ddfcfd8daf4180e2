package com.dalmetia.ricedonate.main.model.fetchrice;

import android.view.View;

import com.dalmetia.ricedonate.program.model.ProgramBanner;

class FetchRiceController$1 implements View.OnClickListener {
	ProgramBanner banner;
	FetchRiceController controller;

	@Override
	public void onClick(View v) {
		// Sends message code 93 to the controller's handler with the clicked banner as its object;
		// handler must be set before any click.
		controller.handler.obtainMessage(93, 0, 0, banner).sendToTarget();
	}
}
