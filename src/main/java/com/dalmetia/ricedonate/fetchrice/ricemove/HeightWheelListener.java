package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.widgets.pickerview.WheelHorizontalView;

/**
 * Keeps the height picked on MoveUserSettingActivity's height wheel; the blank padding items are
 * ignored.
 */
public class HeightWheelListener implements WheelHorizontalView.OnWheelViewListener {

	private MoveUserSettingActivity activity;

	public HeightWheelListener(MoveUserSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSelected(int selectedIndex, String item) {
		if (!TextUtils.isEmpty(item)) {
			activity.height = Integer.valueOf(item);
		}
	}

	@Override
	public void onScrolled(int selectedIndex) {
	}
}
