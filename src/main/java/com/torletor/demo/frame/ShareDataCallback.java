package com.torletor.demo.frame;

import com.torletor.demo.frame.social.content.QqContent;
import com.torletor.demo.frame.social.content.ShareContent;
import com.torletor.demo.frame.social.content.SinaContent;
import com.torletor.demo.frame.social.content.WeixinSessionImageContent;
import com.torletor.demo.frame.social.content.WeixinSessionWebContent;
import com.torletor.demo.frame.social.content.WeixinTimelineImageContent;
import com.torletor.demo.frame.social.content.WeixinTimelineWebContent;
import com.torletor.demo.frame.social.task.ShareTaskRunner;

/**
 * Once the share's picture is ready, closes the "preparing" dialog and sends the share to the
 * target its content is for. Data of an earlier or cancelled share (another start time) is
 * dropped.
 */
class ShareDataCallback implements ShareTaskRunner.Callback {
	private final SocialShareHelper.ShareAction action;

	ShareDataCallback(SocialShareHelper.ShareAction action) {
		this.action = action;
	}

	@Override
	public void onShareDataLoaded(long time, ShareContent content, byte[] imageData, String imagePath) {
		SocialShareHelper helper = action.helper;
		if (time != helper.startTime || helper.activity == null) {
			return;
		}
		if (helper.progressDialog != null && helper.progressDialog.isShowing()) {
			helper.progressDialog.dismiss();
		}
		if (content instanceof WeixinSessionWebContent || content instanceof WeixinSessionImageContent) {
			action.shareToWeixinSession(content, imageData);
		} else if (content instanceof WeixinTimelineWebContent || content instanceof WeixinTimelineImageContent) {
			action.shareToWeixinTimeline(content, imageData);
		} else if (content instanceof QqContent) {
			action.shareToQq((QqContent) content, imagePath);
		} else if (content instanceof SinaContent) {
			action.shareToSina((SinaContent) content, imageData, imagePath);
		}
	}
}
