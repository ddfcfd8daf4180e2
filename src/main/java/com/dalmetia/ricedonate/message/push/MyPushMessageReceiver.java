/*
 * Handles Baidu Frontia push callbacks and keeps SocialAccount's user id in step with the push
 * binding. A successful onBind stores the reported id and calls PushBinding.bindUser only when
 * that id differs from the stored one. A successful onUnbind clears the stored id, and onMessage
 * only logs. The tag and notification callbacks do nothing.
 */
package com.dalmetia.ricedonate.message.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.torletor.demo.frame.social.SocialAccount;

import java.util.List;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	private static final String LOG_TAG = "devlog";

	@Override
	public void onBind(Context context, int errorCode, String appId,
			String userId, String channelId, String requestId) {
		// An empty user id returns before logging, so it never reaches the comparison or
		// setUserId.
		if (TextUtils.isEmpty(userId)) return ;
		
		Log.d(LOG_TAG, "devlog push onBind errorCode="+errorCode+" appid="+appId+" userId="+userId+" channelId="+channelId+" requestId="+requestId);
		if (errorCode == 0) {
			// The comparison runs before setUserId, so rebinding with the same id skips bindUser.
			if (!userId.equals(SocialAccount.instance.getUserId())) {
				PushBinding.bindUser(userId);
			}
			SocialAccount.instance.setUserId(userId);
		}
	}

	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		
	}

	@Override
	public void onMessage(Context context, String message,
			final String customContentString) {
		Log.d(LOG_TAG, "push message=\""+message+"\" customContentString="+customContentString);
		TextUtils.isEmpty(message);
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
		
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		Log.d(LOG_TAG, "devlog push onUnbind errorCode="+errorCode+" requestId = " + requestId);
		// Only an error code of 0 resets the stored id; a failed unbind leaves it unchanged.
		if(errorCode == 0){
			SocialAccount.instance.setUserId("");
		}
		
	}

}
