/*
 * An activity that registers as a click listener but handles no clicks and sets no layout of its
 * own.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.view.View;

import com.dalmetia.ricedonate.app.MBaseActivity;

/* 米盒  */
public class RiceBoxActivity extends MBaseActivity implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {
	}
}
