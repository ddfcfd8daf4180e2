/*
 * Starts or refreshes registration with the XG and Xiaomi push services and binds their tokens to
 * the current user. The single instance runs PushBindingStore.migrateIfNeeded when it is first
 * obtained. For each provider, registerAllPushes registers when no token is stored and binds the
 * stored token when the user has no bind value. Otherwise it registers again, and the SDK callback
 * binds only if the token differs from the bound value. rebindAllPushes clears the bind value
 * first, then binds the stored token or registers.
 */
package com.dalmetia.ricedonate.message.push;

import android.app.Application;
import android.text.TextUtils;

import com.dalmetia.ricedonate.app.DonateApplication;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

public class PushRegistrationManager {
	
	private PushRegistrationManager() {
		// Runs once, when getInstance first initialises the holder class.
		PushBindingStore.migrateIfNeeded();
	}
	
	public static PushRegistrationManager getInstance() {
		return PushRegistrationManagerHolder.instance;
	}
	
	private static class PushRegistrationManagerHolder {
		static final PushRegistrationManager instance = new PushRegistrationManager();
	}

	public void registerAllPushes() {
		Application app = DonateApplication.getInstance();
		
		if (!PushBindingStore.hasXgPushToken()) {
			// 如果xgPush的token不存在，就执行注册流程，在注册回调方法中会自动执行绑定流程
			PushBindingStore.setXgUserBind("");
			XGPushManager.registerPush(app);
		} else {
			// 如果xgPush的token存在：还没有绑定就尝试绑定，已经绑定就重新注册
			if (TextUtils.isEmpty(PushBindingStore.getXgUserBind())) {
				PushManager.updateDevicePushId(PushBindingStore.getXgPushToken(), "0");
			} else {
				XGPushManager.registerPush(app);
			}
		}
		
		if (!PushBindingStore.hasXmPushToken()) {
			PushBindingStore.setXmUserBind("");
			MiPushClient.registerPush(DonateApplication.getInstance(),
					"YOUR_XM_APP_ID",
					"YOUR_XM_APP_KEY");
		} else {
			if (TextUtils.isEmpty(PushBindingStore.getXmUserBind())) {
				PushManager.updateDevicePushId(PushBindingStore.getXmPushToken(), "3");
			} else {
				MiPushClient.registerPush(DonateApplication.getInstance(),
						"YOUR_XM_APP_ID",
						"YOUR_XM_APP_KEY");
			}
		}
	}
	
	public void rebindAllPushes() {
		PushBindingStore.setXgUserBind("");
		if (!PushBindingStore.hasXgPushToken()) {
			// 如果xgPush的token不存在，就执行注册流程，在注册回调方法中会自动执行绑定流程
			PushBindingStore.setXgUserBind("");
			XGPushManager.registerPush(DonateApplication.getInstance());
		} else {
			PushManager.updateDevicePushId(PushBindingStore.getXgPushToken(), "0");
		}
		
		PushBindingStore.setXmUserBind("");
		if (!PushBindingStore.hasXmPushToken()) {
			PushBindingStore.setXmUserBind("");
			MiPushClient.registerPush(DonateApplication.getInstance(),
					"YOUR_XM_APP_ID",
					"YOUR_XM_APP_KEY");
		} else {
			PushManager.updateDevicePushId(PushBindingStore.getXmPushToken(), "3");
		}
	}
}
