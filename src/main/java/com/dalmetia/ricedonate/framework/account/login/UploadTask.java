package com.dalmetia.ricedonate.framework.account.login;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.ImageUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Saves the chosen head picture to a file off the main thread, then hands the file to
 * PerfectFileActivity's handler, which sends the registration with it.
 */
class UploadTask extends AsyncTask<Integer, Void, String> {
	private PerfectFileActivity activity;
	private Bitmap bitmap;

	UploadTask(PerfectFileActivity activity, Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	protected String doInBackground(Integer... params) {
		File headFile = null;
		try {
			headFile = ImageUtil.saveBitmap(bitmap, AppUtils.ensureRiceDirectory()
					+ AppUtils.generateRandomId() + ".png");
		} catch (Exception e) {
			headFile = null;
		}
		if (headFile == null) {
			activity.handler.obtainMessage(PerfectFileHandler.MSG_HEAD_SAVE_FAIL).sendToTarget();
			return "";
		}
		HashMap<String, File> files = new HashMap<String, File>();
		files.put("avatar", headFile);
		activity.handler.obtainMessage(PerfectFileHandler.MSG_REGISTER_START, files).sendToTarget();
		return "ok";
	}
}
