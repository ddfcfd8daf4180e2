/*
 * Handles callbacks from the XG push SDK. After a successful registration it stores the token
 * through PushBindingStore and, when the token differs from the current user's bound value, asks
 * PushManager to bind it with "0". A successful unregistration clears the token, and pass-through
 * text goes to PushManager.onPushReceived. The tag, notification-shown and click callbacks do
 * nothing.
 */
package com.dalmetia.ricedonate.message.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

public class MyXGPushReceiver extends XGPushBaseReceiver {

    // 注册XG消息推送
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
    	if (message == null) {
			return;
		}
		// 获取token
		String text = message.getToken();
		// Logs before errorCode is checked, so a failed registration also writes this line.
		Log.v("XGPush", "XGPush注册成功，token为：" + text);
		
		// 把token存起来
		if (!TextUtils.isEmpty(text) && errorCode == 0) {
			PushBindingStore.setXgPushToken(text);
		} else {
			return;
		}
		
		// token与已绑定的不一致时重新绑定
		if (!text.equals(PushBindingStore.getXgUserBind())) {
			Log.v("XGPush", "XGPUsh注册成功，调用bindPush()");
			PushManager.updateDevicePushId(text, "0");
		}
    }
    
    // 反注册XG消息推送
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    	if (errorCode == 0) {
			// An empty token makes hasXgPushToken false, so the next registerAllPushes registers
			// again.
			PushBindingStore.setXgPushToken("");
		}
    }
    
    // 设置标签XG消息推送
    @Override
    public void onSetTagResult(Context context, int errorCode, String message) {
    	// do nothing here
    }
    
    // 删除标签XG消息推送
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String message) {
    	// do nothing here
    }
    
    // 接收消息透传
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // 消息透传，通过onTextMessage获取
		if (context == null || message == null) {
			return;
		}
		String text = message.getContent();
		Log.w("XGPush", "XGPush收到消息-->" + text);
		// Empty content is dropped before it reaches PushManager.
		if (text == null || text.length() == 0 || TextUtils.isEmpty(text)) {
			return;
		}
		PushManager.onPushReceived(context, text);
    }
    
    // 显示通知成功回调
    @Override
    public void onNotifactionShowedResult(Context activity, XGPushShowedResult result) {
    	// do nothing here
    }
    
    // 处理通知点击回调
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
    	// do nothing here
    }
    
}
