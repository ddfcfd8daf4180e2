/*
 * Writes the box's new state straight to PushPreferences.setPushMove on every change, so the
 * stored switch follows the box at once.
 */
package com.dalmetia.ricedonate.more.page;

import android.widget.CompoundButton;

import com.dalmetia.ricedonate.more.PushPreferences;

/**
 * Stores the rice-move reminder switch of the push settings page as its box changes.
 */
class MoveCheckListener implements CompoundButton.OnCheckedChangeListener {
	private PushSettingActivity activity;

	MoveCheckListener(PushSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PushPreferences.setPushMove(isChecked);
	}
}
