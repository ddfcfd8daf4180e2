/*
 * Declares an activity whose click handler ignores every click, so clicks on it do nothing.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.view.View;

import com.dalmetia.ricedonate.app.MBaseActivity;

public class BoxClockActivity extends MBaseActivity implements View.OnClickListener{

	@Override
	public void onClick(View v) {
	}
}
