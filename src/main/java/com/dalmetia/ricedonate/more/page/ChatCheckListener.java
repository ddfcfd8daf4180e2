/*
 * Writes the box's new state straight to PushPreferences.setPushChat on every change, so the
 * stored switch follows the box at once.
 */
package com.dalmetia.ricedonate.more.page;

import android.widget.CompoundButton;

import com.dalmetia.ricedonate.more.PushPreferences;

/**
 * Stores the rice-chat reminder switch of the push settings page as its box changes.
 */
class ChatCheckListener implements CompoundButton.OnCheckedChangeListener {
	private PushSettingActivity activity;

	ChatCheckListener(PushSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PushPreferences.setPushChat(isChecked);
	}
}
