/*
 * Click listener for the tip content area; its handler does nothing.
 */
package com.dalmetia.ricedonate.main.page2;

import android.view.View;

class TipContentClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {

	}

}
