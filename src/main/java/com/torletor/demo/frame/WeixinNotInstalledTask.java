package com.torletor.demo.frame;

import android.widget.Toast;

/**
 * Run on the UI thread when WeChat is not installed: says so and ends the share as an error.
 */
class WeixinNotInstalledTask implements Runnable {
	private final SocialShareHelper.ShareAction action;

	WeixinNotInstalledTask(SocialShareHelper.ShareAction action) {
		this.action = action;
	}

	@Override
	public void run() {
		if (action.helper.activity != null) {
			Toast.makeText(action.helper.activity, "请您先安装微信！", Toast.LENGTH_SHORT).show();
		}
		action.helper.reportResult(ShareResult.RES_ERROR);
	}
}
