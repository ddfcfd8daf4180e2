package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.widgets.pickerview.WheelHorizontalView;

/**
 * Keeps the age picked on MoveUserSettingActivity's age wheel; the blank padding items are
 * ignored.
 */
public class AgeWheelListener implements WheelHorizontalView.OnWheelViewListener {

	private MoveUserSettingActivity activity;

	public AgeWheelListener(MoveUserSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSelected(int selectedIndex, String item) {
		if (!TextUtils.isEmpty(item)) {
			activity.age = Integer.valueOf(item);
		}
	}

	@Override
	public void onScrolled(int selectedIndex) {
	}
}
