package com.dalmetia.ricedonate.main.model.fetchrice;

import android.os.Handler;
import android.view.View;

import com.dalmetia.ricedonate.program.model.ProgramBanner;

public class FetchRiceController {
	/**
	 * Not read by any code in this class.
	 */
	private static float threshold = 0.4f;
	Handler handler;
	

	/**
	 * Click on a banner: hands the banner to the controller's handler.
	 */
	static class BannerClickListener implements View.OnClickListener {
		ProgramBanner banner;
		FetchRiceController controller;

		@Override
		public void onClick(View v) {
			// Sends message code 93 to the controller's handler with the clicked banner as its object;
			// handler must be set before any click.
			controller.handler.obtainMessage(93, 0, 0, banner).sendToTarget();
		}
	}
}
