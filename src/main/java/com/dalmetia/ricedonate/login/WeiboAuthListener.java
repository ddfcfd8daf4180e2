/*
 * Handles the result of a Weibo OAuth login. On success it fills a LoginBean from the token. If
 * the session is valid, it then calls the Weibo users/show endpoint on a new thread, copies the
 * profile into the same bean and posts the bean on the default EventBus. Cancel, failure, an
 * invalid session, a failed request or unparsable JSON post nothing.
 */
package com.dalmetia.ricedonate.login;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Weibo OAuth listener. Fetches the user info and posts it.
 *
 */
public class WeiboAuthListener implements WbAuthListener {

	private Oauth2AccessToken mAccessToken;
	private Activity mActivity;
	private LoginBean mUserInfo;

	public WeiboAuthListener(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Blocking GET that returns the whole body decoded as UTF-8 only for status 200, and null for
	 * any other status or an IOException, so callers must null-check it and keep it off the main
	 * thread.
	 */
	public static String fetchUrl(String getUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(getUrl.trim()).openConnection();
			if (200 == conn.getResponseCode()) {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int i = -1;
				while(-1 != (i = is.read(buffer))) {
					bo.write(buffer, 0, i);
					bo.flush();
				}
				return bo.toString("utf-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void parseUserInfo(JSONObject object) {
		mUserInfo.nickname = object.optString("name");
		mUserInfo.avatarUrl = object.optString("profile_image_url");
		// m – male, f – female, anything else – unknown
		String gender = object.optString("gender");
		// An empty or missing gender skips this block, so the bean keeps the gender value it had
		// when it was created.
		if (!TextUtils.isEmpty(gender)) {
			if ("m".equals(gender)) {
				mUserInfo.gender = 1;
			} else if ("f".equals(gender)) {
				mUserInfo.gender = 2;
			} else {
				mUserInfo.gender = 0;
			}
		}
		EventBus.getDefault().post(mUserInfo);
	}


	/**
	 * The token's uid is stored both as uid and as openId.
	 */
	@Override
	public void onSuccess(Oauth2AccessToken token) {
		mUserInfo = new LoginBean();
		mUserInfo.loginType = "4002";
		mUserInfo.accessToken = token.getToken();
		mUserInfo.uid = token.getUid();
		mUserInfo.openId = token.getUid();
		mAccessToken = token;
		if (mAccessToken.isSessionValid()) {
			// Android forbids network I/O on the main thread, so the profile request runs here,
			// and the event is posted from this worker thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String url = "https://api.weibo.com/2/users/show.json?access_token=" + mAccessToken.getToken() + "&uid=" + mAccessToken.getUid();
					String userData = fetchUrl(url);
					if (userData == null) {
						return;
					}
					try {
						JSONObject object = new JSONObject(userData);
						parseUserInfo(object);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public void onFailure(WbConnectErrorMessage errorMessage) {
	}

}
