package com.tencent.connect.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Tencent QQ connect SDK's screen that hands a sign-in over to QQ, which is not
 * to be had here. QQ is not there, so the screen closes as soon as it opens and the caller's
 * screen comes back to the front.
 */
public class AssistActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
