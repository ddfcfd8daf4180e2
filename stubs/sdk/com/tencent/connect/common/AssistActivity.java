package com.tencent.connect.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Tencent QQ connect SDK's screen that hands a sign-in or a share over to QQ,
 * which is not to be had here. It closes as soon as it opens, so the caller's screen comes back
 * to the front. A share (started only when QQ's package is on the phone) is answered as QQ does
 * once the user sends it: RESULT_OK. A sign-in finds no QQ: RESULT_CANCELED.
 */
public class AssistActivity extends Activity {

	/** The share's parameters, set by Tencent.shareToQQ / shareToQzone. */
	public static final String EXTRA_SHARE = "key_share_params";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(getIntent().hasExtra(EXTRA_SHARE) ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
