/*
 * Retries loading the rule page when the failure layout is tapped, by calling
 * CheckinRuleActivity.reload.
 */
package com.dalmetia.ricedonate.other.checkin;

import android.view.View;
import android.view.View.OnClickListener;

class ReloadClickListener implements OnClickListener {
	private CheckinRuleActivity activity;

	ReloadClickListener(CheckinRuleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.reload();
	}
}
