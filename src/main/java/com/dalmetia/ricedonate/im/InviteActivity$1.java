/*
 * Back-button listener for the invite screen: it only hides the results overlay if that is
 * showing, and otherwise finishes the activity with a slide-out animation.
 */
package com.dalmetia.ricedonate.im;

import android.view.View;

import com.dalmetia.ricedonate.R;

class InviteActivity$1 implements View.OnClickListener {
	private InviteActivity activity;

	InviteActivity$1(InviteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View paramAnonymousView) {
		if (this.activity.hideContentRoot()) {
			this.activity.finish();
			this.activity.overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
	}
}
