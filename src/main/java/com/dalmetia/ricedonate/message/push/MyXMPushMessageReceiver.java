/*
 * Handles callbacks from the Xiaomi push SDK. Non-empty pass-through content goes to
 * PushManager.onPushReceived. On a register result, the regId read back from MiPushClient is
 * stored; when it differs from the current user's bound value, it is bound through PushManager
 * with "3" on the main thread. The notification and command callbacks only log.
 */
package com.dalmetia.ricedonate.message.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dalmetia.ricedonate.app.DonateApplication;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyXMPushMessageReceiver extends PushMessageReceiver {
	@SuppressLint("SimpleDateFormat")
	private static String getSimpleDate() {
		return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
	}

	// 接收服务器发来的透传消息
	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		if (message == null) {
			Log.v("XMPush", "onReceivePassThroughMessage = null");
		} else {
			Log.v("XMPush", "收到小米推送的消息 : " + message.getContent());
			if (!TextUtils.isEmpty(message.getContent())) {
				PushManager.onPushReceived(context, message.getContent());
			}
		}
	}

	// 接收服务器发来的通知栏消息（用户点击通知栏时触发）
	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		Log.v("XMPush", "onNotificationMessageClicked. " + message.toString());
	}

	// 接收服务器发来的通知栏消息（消息到达客户端时触发）
	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		Log.v("XMPush", "onNotificationMessageArrived. " + message.toString());
	}

    // 小米推送：注册
	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage cmdMessage) {
		// Reads the regId from the client instead of from cmdMessage, so the command's result code
		// is not checked; an empty regId ends the callback before anything is stored.
		String regId = MiPushClient.getRegId(DonateApplication.getInstance());
		Log.v("XMPush", "小米Push注册成功，当前regId = " + regId);
		
		// 把适用regid存起来
		if (!TextUtils.isEmpty(regId)) {
			PushBindingStore.setXmPushToken(regId);
		} else {
			return;
		}
		
		// regId与已绑定的不一致时重新绑定
		if (!regId.equals(PushBindingStore.getXmUserBind())) {
			Log.v("XMPush", "小米注册成功，调用bindPush()");
			 final String regId1 = regId;
			 // Posting to the main looper runs the binding later on the main thread, not inside
			 // this callback.
			 new Handler(Looper.getMainLooper()).post(new Runnable() {
				 public void run() {
					 PushManager.updateDevicePushId(regId1, "3");
				 }
			 });
		}
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage cmdMessage) {
		Log.v("XMPush", "onCommandResult is called. " + cmdMessage.toString());
	}
}
