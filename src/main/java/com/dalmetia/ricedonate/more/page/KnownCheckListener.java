/*
 * Writes the box's new state straight to PushPreferences.setPushKnown on every change, so the
 * stored switch follows the box at once.
 */
package com.dalmetia.ricedonate.more.page;

import android.widget.CompoundButton;

import com.dalmetia.ricedonate.more.PushPreferences;

/**
 * Stores the rice-know notice switch of the push settings page as its box changes.
 */
class KnownCheckListener implements CompoundButton.OnCheckedChangeListener {
	private PushSettingActivity activity;

	KnownCheckListener(PushSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PushPreferences.setPushKnown(isChecked);
	}
}
