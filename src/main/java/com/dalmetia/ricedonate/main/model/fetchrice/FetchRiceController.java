package com.dalmetia.ricedonate.main.model.fetchrice;

import android.os.Handler;

public class FetchRiceController {
	/**
	 * Not read by any code in this class.
	 */
	private static float threshold = 0.4f;
	Handler handler;
	

}
