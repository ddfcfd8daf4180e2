package com.sina.weibo.sdk.web;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Sina Weibo SDK's sign-in screen, which is not to be had here. Weibo is not
 * there, so the screen closes as soon as it opens and the caller's screen comes back to the front.
 */
public class WeiboSdkWebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
