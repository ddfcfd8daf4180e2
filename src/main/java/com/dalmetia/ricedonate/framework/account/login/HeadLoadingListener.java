package com.dalmetia.ricedonate.framework.account.login;

import android.graphics.Bitmap;

import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;

/**
 * When the third-party head picture has loaded into PerfectFileActivity's hidden image view, it
 * becomes the head picture to upload.
 */
class HeadLoadingListener implements AsyncImageView.LoadingListener {
	private PerfectFileActivity activity;

	HeadLoadingListener(PerfectFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadingStart() {
	}

	@Override
	public void onLoadingEnd() {
		Bitmap bitmap = activity.headImage2.getmBitmap();
		if (bitmap != null) {
			activity.headBitmap = bitmap;
		}
	}
}
