/*
 * Writes the box's new state straight to PushPreferences.setPushInner on every change, so the
 * stored in-app switch follows the box at once.
 */
package com.dalmetia.ricedonate.more.page;

import android.widget.CompoundButton;

import com.dalmetia.ricedonate.more.PushPreferences;

/**
 * Stores the in-app push switch of the push settings page as its box changes.
 */
class InnerCheckListener implements CompoundButton.OnCheckedChangeListener {
	private PushSettingActivity activity;

	InnerCheckListener(PushSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PushPreferences.setPushInner(isChecked);
	}
}
