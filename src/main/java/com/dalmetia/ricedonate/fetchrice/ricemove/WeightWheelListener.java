package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.widgets.pickerview.WheelHorizontalView;

/**
 * Keeps the weight picked on MoveUserSettingActivity's weight wheel; the blank padding items are
 * ignored.
 */
public class WeightWheelListener implements WheelHorizontalView.OnWheelViewListener {

	private MoveUserSettingActivity activity;

	public WeightWheelListener(MoveUserSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSelected(int selectedIndex, String item) {
		if (!TextUtils.isEmpty(item)) {
			activity.weight = Integer.valueOf(item);
		}
	}

	@Override
	public void onScrolled(int selectedIndex) {
	}
}
