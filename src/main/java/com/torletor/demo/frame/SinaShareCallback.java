package com.torletor.demo.frame;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.torletor.demo.frame.social.AuthCallback;
import com.torletor.demo.frame.social.content.SinaContent;

/**
 * After Weibo sign-in, posts the content's title and link, with the picture when there is one,
 * through the Weibo app. A post that cannot be started ends the share as an error.
 */
class SinaShareCallback implements AuthCallback {
	private final SocialShareHelper.ShareAction action;
	private final SinaContent content;
	private final byte[] imageData;
	private final String imagePath;

	SinaShareCallback(SocialShareHelper.ShareAction action, SinaContent content, byte[] imageData, String imagePath) {
		this.action = action;
		this.content = content;
		this.imageData = imageData;
		this.imagePath = imagePath;
	}

	@Override
	public void onAuthorized() {
		WeiboMultiMessage message = new WeiboMultiMessage();
		TextObject text = new TextObject();
		text.text = content.title + " " + content.url;
		message.textObject = text;
		if (imageData != null) {
			ImageObject image = new ImageObject();
			image.imageData = imageData;
			image.imagePath = imagePath;
			message.imageObject = image;
		}
		if (action.helper.sinaShareApi == null || !action.helper.sinaShareApi.share(message)) {
			action.callback.onError("微博启动失败");
		}
	}

	@Override
	public void onAuthFailed(String message) {
		action.callback.onError(message);
	}

	@Override
	public void onAuthCancelled() {
		action.callback.onCancel();
	}
}
