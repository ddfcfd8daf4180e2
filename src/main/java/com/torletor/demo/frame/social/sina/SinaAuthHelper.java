package com.torletor.demo.frame.social.sina;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.torletor.demo.frame.social.AuthCallback;

/**
 * Signs in to Weibo for the activity it was made with, and posts to Weibo once signed in. While a
 * sign-in is under way the host activity must pass its results to authorizeCallback.
 */
public class SinaAuthHelper {
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	private static final String SCOPE = "";

	private Activity activity;
	private SsoHandler ssoHandler;
	private boolean authorizing = false;
	private Oauth2AccessToken token;

	public SinaAuthHelper(Activity activity) {
		this.activity = activity;
		WbSdk.install(activity, new AuthInfo(activity, APP_KEY, REDIRECT_URL, SCOPE));
		ssoHandler = new SsoHandler(activity);
	}

	public boolean isAuthorizing() {
		return authorizing;
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Signs in unless a valid token is held, then tells the callback.
	 */
	public void authorize(final AuthCallback callback) {
		if (token != null && token.isSessionValid()) {
			callback.onAuthorized();
			return;
		}
		if (ssoHandler == null) {
			callback.onAuthFailed("微博授权失败");
			return;
		}
		authorizing = true;
		ssoHandler.authorize(new WbAuthListener() {
			@Override
			public void onSuccess(Oauth2AccessToken accessToken) {
				authorizing = false;
				token = accessToken;
				callback.onAuthorized();
			}

			@Override
			public void cancel() {
				authorizing = false;
				callback.onAuthCancelled();
			}

			@Override
			public void onFailure(WbConnectErrorMessage errorMessage) {
				authorizing = false;
				callback.onAuthFailed("微博授权失败");
			}
		});
	}

	/**
	 * Posts the message through the Weibo app; false when that cannot be started.
	 */
	public boolean share(WeiboMultiMessage message) {
		if (activity == null) {
			return false;
		}
		WbShareHandler handler = new WbShareHandler(activity);
		if (!handler.registerApp()) {
			return false;
		}
		handler.shareMessage(message, false);
		return true;
	}

	public void release() {
		activity = null;
		ssoHandler = null;
		authorizing = false;
	}
}
