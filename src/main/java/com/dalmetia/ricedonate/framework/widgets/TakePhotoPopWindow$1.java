package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;

/**
 * Click listener that closes the given PhotoPickPopup.
 */
class TakePhotoPopWindow$1 implements View.OnClickListener {
	
	private PhotoPickPopup popWindow;
	TakePhotoPopWindow$1(PhotoPickPopup popWindow) {
		this.popWindow = popWindow;
	}

	
	@Override
	public void onClick(View v) {
		popWindow.dismiss();
	}

}
