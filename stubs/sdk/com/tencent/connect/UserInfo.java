package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Stand-in for the Tencent QQ connect SDK's user-info request, which is not to be had here. With
 * no QQ to ask, it reports an error through the listener.
 */
public class UserInfo {

	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		// This fails whatever the token holds. The SDK's getUserInfo instead asks Tencent's open
		// API over the network for the signed-in user's profile.
		if (listener != null) {
			listener.onError(new UiError(-6, "QQ is not installed", null));
		}
	}
}
