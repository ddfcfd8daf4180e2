package com.dalmetia.ricedonate.framework.account.login;

import android.view.View;
import android.widget.PopupWindow;

import com.dalmetia.ricedonate.R;

/**
 * Hides the dimmed background of PerfectFileActivity when the photo popup closes.
 */
class PhotoPopupDismissListener implements PopupWindow.OnDismissListener {
	private PerfectFileActivity activity;

	PhotoPopupDismissListener(PerfectFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		activity.findViewById(R.id.take_photo_background).setVisibility(View.GONE);
	}
}
