/*
 * Passes a click on the image pager to its listener's onImageClick, and does nothing when no
 * listener is set.
 */
package com.dalmetia.ricedonate.message.page;

import android.view.View;

class ImagePagerClickListener implements View.OnClickListener {

	private ImagePager pager;

	ImagePagerClickListener(ImagePager pager) {
		this.pager = pager;
	}

	@Override
	public void onClick(View v) {
		if (pager.listener != null) {
			pager.listener.onImageClick();
		}
	}

}
