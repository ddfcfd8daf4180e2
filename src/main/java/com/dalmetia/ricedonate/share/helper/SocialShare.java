/*
 * Everything here is static: one share runs at a time, with its channel kept in shareType and its
 * Weibo handler in shareHandler. shareWithShortLink sets both, shortens the Weibo link when there
 * is one, and then share() dispatches to one SDK per channel. Each channel first checks that its
 * app is installed, and posts ShareTypeEvent2 when it is not. QQ and Qzone report back through
 * tencentShare, which posts ShareTypeEvent on success and ShareDoneEvent on every outcome.
 */
package com.dalmetia.ricedonate.share.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.program.model.ShareContent;
import com.dalmetia.ricedonate.share.ShareActivity;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Shares a ShareBean to one channel: 0 Weibo, 1 WeChat, 2 WeChat moments, 3 QQ, 4 Qzone.
 * Screens open ShareActivity (openShareActivity shares at once, showShareDialog shows the panel);
 * ShareActivity calls shareWithShortLink. A content marked imageOnly shares its local image
 * (getImagePath) instead of the link. The channel being shared stays in shareType until
 * resetShareType, so subscribers of ShareTypeEvent can tell which channel it was.
 */
public class SocialShare {

	/**
	 * Application ids handed to the Tencent SDK and the WeChat SDK.
	 */
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";

	/** Channel names as the server's s_sc values and the share JSON keys give them. */
	private static final String[] CHANNEL_NAMES = {"weibo", "wechat", "moments", "qq", "qzone"};

	/**
	 * -1 while no share is running; otherwise an index into CHANNEL_NAMES.
	 */
	private static int shareType = -1;

	/** Reads back the Weibo share result (ShareActivity.onNewIntent). */
	public static WbShareHandler shareHandler;

	/** Receives the QQ and Qzone share result (ShareActivity.onActivityResult). */
	public static IUiListener tencentShare = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			// The type event is posted first, so subscribers learn the channel before
			// ShareDoneEvent closes ShareActivity.
			EventBus.getDefault().post(new ShareTypeEvent(getShareType()));
			EventBus.getDefault().post(new ShareDoneEvent());
		}

		@Override
		public void onError(UiError error) {
			// Errors and cancels close the share screen without posting a type event.
			EventBus.getDefault().post(new ShareDoneEvent());
		}

		@Override
		public void onCancel() {
			EventBus.getDefault().post(new ShareDoneEvent());
		}
	};

	public static void openShareActivity(ShareBean bean, Activity activity, int type) {
		Intent intent = new Intent(activity, ShareActivity.class);
		intent.putExtra("share_bean", bean);
		// A type of -1 makes ShareActivity show the channel panel instead of sharing at once.
		intent.putExtra("share_type", type);
		activity.startActivity(intent);
		// With 0 and 0, the share screen appears without a transition animation.
		activity.overridePendingTransition(0, 0);
	}

	public static void showShareDialog(ShareBean bean, Activity activity) {
		openShareActivity(bean, activity, -1);
	}

	public static int getShareType() {
		return shareType;
	}

	/**
	 * Until this is called, getShareType and getCurrentChannel keep returning the last channel.
	 */
	public static void resetShareType() {
		shareType = -1;
	}

	public static int getCurrentChannel() {
		return shareType;
	}

	public static String getCurrentChannelName() {
		return getChannelName(shareType);
	}

	public static String getChannelName(int type) {
		// Out-of-range types get an empty name: -1 gives an empty string, and 2 gives moments.
		if (type < 0 || type >= CHANNEL_NAMES.length) {
			return "";
		}
		return CHANNEL_NAMES[type];
	}

	/**
	 * A Weibo share first swaps its link for a short one (807); when that fails the long link is
	 * shared.
	 */
	public static void shareWithShortLink(final ShareBean bean, final Activity activity, final int type) {
		// Set before anything else, so tencentShare and subscribers see this channel even while
		// the short-link request is still running.
		shareType = type;
		// Made fresh for this activity on every share, and shareToWeibo uses it, so share() must
		// be reached only through here.
		shareHandler = new WbShareHandler(activity);
		// weiboBean is read for every type, so it must be non-null even when sharing to another
		// channel.
		String url = bean.weiboBean.url;
		if (type != 0 || TextUtils.isEmpty(url)) {
			share(bean, activity, type);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url_long", url);
		ApiClient.getInstance().sendRequest(807, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("error") == 0) {
						// Replaces the link in the bean itself, so the bean keeps the short link
						// afterwards.
						bean.weiboBean.url = response.getJSONObject("data").getString("url_short");
					}
				} catch (Exception e) {
				}
				// An error code or a bad reply still shares, with the long link.
				share(bean, activity, type);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				share(bean, activity, type);
			}
		});
	}

	private static void share(ShareBean bean, Activity activity, int type) {
		switch (type) {
		case 0:
			shareToWeibo(bean.weiboBean, activity);
			break;
		case 1:
			shareToWeixin(bean.weixinBean, activity, SendMessageToWX.Req.WXSceneSession);
			break;
		case 2:
			shareToWeixin(bean.momentsBean, activity, SendMessageToWX.Req.WXSceneTimeline);
			break;
		case 3:
			shareToQq(bean.qqBean, activity);
			break;
		case 4:
			shareToQzone(bean.qzoneBean, activity);
			break;
		default:
			// An unknown type ends the share, so ShareActivity closes.
			EventBus.getDefault().post(new ShareDoneEvent());
			break;
		}
	}

	private static void reportNotInstalled(int type) {
		// The constructor stores the type in ShareTypeEvent2.shareType before the event is posted.
		EventBus.getDefault().post(new ShareTypeEvent2(type));
	}

	private static void shareToWeibo(ShareContent content, Activity activity) {
		if (!WbSdk.isWbInstall(activity)) {
			reportNotInstalled(0);
			return;
		}
		shareHandler.registerApp();
		WeiboMultiMessage message = new WeiboMultiMessage();
		message.textObject = new TextObject();
		// Weibo gets one plain text: title, summary and link joined with no separator.
		message.textObject.text = content.title + content.summary + content.url;
		shareHandler.shareMessage(message, false);
	}

	private static void shareToWeixin(ShareContent content, Activity activity, int scene) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
		if (!api.isWXAppInstalled()) {
			// The not-installed type is worked out from the scene: timeline gives 2, a chat gives
			// 1.
			reportNotInstalled(scene == SendMessageToWX.Req.WXSceneTimeline ? 2 : 1);
			return;
		}
		WXMediaMessage message;
		// An imageOnly content with no local image path falls back to a web page share.
		if (content.imageOnly && !TextUtils.isEmpty(content.getImagePath())) {
			WXImageObject image = new WXImageObject();
			image.imagePath = content.getImagePath();
			message = new WXMediaMessage(image);
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = content.url;
			message = new WXMediaMessage(webpage);
		}
		message.title = content.title;
		message.description = content.summary;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timestamp keeps the transaction tag distinct between shares.
		req.transaction = "share" + System.currentTimeMillis();
		req.message = message;
		req.scene = scene;
		api.sendReq(req);
	}

	private static void shareToQq(ShareContent content, Activity activity) {
		Tencent tencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
		if (!tencent.isQQInstalled(activity)) {
			reportNotInstalled(3);
			return;
		}
		Bundle params = new Bundle();
		// An image-only QQ share sends just the local image path; title, summary and link are left
		// out.
		if (content.imageOnly && !TextUtils.isEmpty(content.getImagePath())) {
			params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, content.getImagePath());
			tencent.shareToQQ(activity, params, tencentShare);
			return;
		}
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, content.title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content.summary);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, content.url);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, content.imageUrl);
		tencent.shareToQQ(activity, params, tencentShare);
	}

	private static void shareToQzone(ShareContent content, Activity activity) {
		Tencent tencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
		if (!tencent.isQQInstalled(activity)) {
			reportNotInstalled(4);
			return;
		}
		Bundle params = new Bundle();
		// Qzone always shares image and text with the link; an empty imageUrl leaves the image
		// list empty.
		params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
		params.putString(QzoneShare.SHARE_TO_QQ_TITLE, content.title);
		params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, content.summary);
		params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, content.url);
		ArrayList<String> images = new ArrayList<String>();
		if (!TextUtils.isEmpty(content.imageUrl)) {
			images.add(content.imageUrl);
		}
		params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
		tencent.shareToQzone(activity, params, tencentShare);
	}
}
