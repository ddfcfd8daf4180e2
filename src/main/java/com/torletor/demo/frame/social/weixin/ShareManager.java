package com.torletor.demo.frame.social.weixin;

import com.dalmetia.ricedonate.app.DonateApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torletor.demo.frame.social.ShareCallback;
import com.torletor.demo.frame.social.content.base.BaseContent;
import com.torletor.demo.frame.social.content.base.ContentType;

/**
 * Sends shares to WeChat (a friend or Moments) through the WeChat SDK. WeChat reports how a share
 * ended to a WeChat entry screen, which the app does not have, so the callback is told only that the
 * share was sent; one that can't be sent returns false, which the caller reports.
 */
public class ShareManager {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private static ShareManager instance;

	private IWXAPI api;

	public static synchronized ShareManager getInstance() {
		if (instance == null) {
			instance = new ShareManager();
		}
		return instance;
	}

	private IWXAPI getApi() {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(DonateApplication.getInstance(), APP_ID, false);
			api.registerApp(APP_ID);
		}
		return api;
	}

	public boolean isWeixinInstalled() {
		return getApi().isWXAppInstalled();
	}

	public boolean shareToSession(BaseContent content, byte[] imageData, ContentType type, ShareCallback callback) {
		return send(content, imageData, type, SendMessageToWX.Req.WXSceneSession, callback);
	}

	public boolean shareToTimeline(BaseContent content, byte[] imageData, ContentType type, ShareCallback callback) {
		return send(content, imageData, type, SendMessageToWX.Req.WXSceneTimeline, callback);
	}

	/**
	 * A picture share sends the picture bytes; a web share sends the link with the bytes as its
	 * thumbnail.
	 */
	private boolean send(BaseContent content, byte[] imageData, ContentType type, int scene, ShareCallback callback) {
		WXMediaMessage message;
		if (type == ContentType.IMAGE) {
			if (imageData == null) {
				return false;
			}
			message = new WXMediaMessage(new WXImageObject(imageData));
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = content.url;
			message = new WXMediaMessage(webpage);
			message.thumbData = imageData;
		}
		message.title = content.title;
		message.description = content.description;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = scene;
		boolean sent = getApi().sendReq(req);
		if (sent) {
			callback.onComplete();
		}
		return sent;
	}

	/**
	 * Lets go of the WeChat SDK; the next share attaches it again.
	 */
	public void release() {
		if (api != null) {
			api.detach();
			api = null;
		}
	}
}
