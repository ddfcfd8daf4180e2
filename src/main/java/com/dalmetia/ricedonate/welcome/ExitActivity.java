/*
 * Closes itself in onCreate as soon as the base class has run, without setting any layout of its
 * own.
 */
package com.dalmetia.ricedonate.welcome;

import android.os.Bundle;

import com.dalmetia.ricedonate.app.MBaseActivity;

public class ExitActivity extends MBaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
