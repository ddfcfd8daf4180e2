package com.torletor.demo.frame;

import android.widget.Toast;

/**
 * Run on the UI thread when WeChat could not be started: says so and ends the share as an error.
 */
class WeixinLaunchFailedTask implements Runnable {
	private final SocialShareHelper.ShareAction action;

	WeixinLaunchFailedTask(SocialShareHelper.ShareAction action) {
		this.action = action;
	}

	@Override
	public void run() {
		if (action.helper.activity != null) {
			Toast.makeText(action.helper.activity, "微信启动失败...", Toast.LENGTH_SHORT).show();
		}
		action.helper.reportResult(ShareResult.RES_ERROR);
	}
}
