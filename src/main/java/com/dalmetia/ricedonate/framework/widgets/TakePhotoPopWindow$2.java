package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

/**
 * Click listener that closes the given PhotoPickPopup.
 */
class TakePhotoPopWindow$2 implements View.OnClickListener {
	
	private PhotoPickPopup popWindow;
	TakePhotoPopWindow$2(PhotoPickPopup popWindow) {
		this.popWindow = popWindow;
	}

	@Override
	public void onClick(View v) {
		popWindow.dismiss();	
	}
}
