/*
 * Persists push state in ConfigStore: one token per provider (XG and Xiaomi) under fixed keys, and
 * one bound value per provider under a key ending in the current uid. Setters turn null into an
 * empty string and the has checks treat empty as absent, so clearAll empties everything by passing
 * null. migrateIfNeeded wipes this state whenever the stored module version is not "1.0".
 */
package com.dalmetia.ricedonate.message.push;

import android.text.TextUtils;

import com.dalmetia.ricedonate.framework.storage.ConfigStore;
import com.dalmetia.ricedonate.framework.account.AccountManager;

public class PushBindingStore {
	/**
	 * Key prefixes; the current user id is appended on each access, so a later user change is seen
	 * by these keys.
	 */
	private static final String xgUserBindKeyName = "rice_userid_xgpushid_bind_key_";
	private static final String xmUserBindKeyName = "rice_userid_xmpushid_bind_key_";

	public static void migrateIfNeeded() {
		// 如果版本转化了，就重置所有拉起状态
		String version = ConfigStore.getInstance().getString("push_module_version_key");
		// Any stored version other than "1.0", empty included, triggers the reset; writing "1.0"
		// afterwards makes later calls do nothing.
		if (TextUtils.isEmpty(version) || !"1.0".equals(version)) {
			PushBindingStore.clearAll();
			ConfigStore.getInstance().putString("push_module_version_key", "1.0");
		}
	}
	
	public static void setXgPushToken(String token) {
		if (token == null) {
			token = "";
		}
		ConfigStore.getInstance().putString("rice_xgpush_bind_key", token);
	}
	
	/**
	 * Only the bind values of the uid current at call time are cleared; other users' bind keys
	 * remain.
	 */
	public static void clearAll() {
		setXgPushToken(null);
		setXgUserBind(null);
		setXmPushToken(null);
		setXmUserBind(null);
	}

	public static void setXmPushToken(String token) {
		if (token == null) {
			token = "";
		}
		ConfigStore.getInstance().putString("rice_xmpush_bind_key", token);
	}
	
	public static void setXgUserBind(String bindUsername) {
		if (bindUsername == null) {
			bindUsername = "";
		}
		ConfigStore.getInstance().putString(xgUserBindKeyName + AccountManager.getInstance().getUid(), bindUsername);
	}
	
	public static boolean hasXgPushToken() {
		return (!TextUtils.isEmpty(ConfigStore.getInstance().getString("rice_xgpush_bind_key")));
	}

	public static void setXmUserBind(String bindUsername) {
		if (bindUsername == null) {
			bindUsername = "";
		}
		ConfigStore.getInstance().putString(xmUserBindKeyName + AccountManager.getInstance().getUid(), bindUsername);
	}
	
	public static boolean hasXmPushToken() {
		return (!TextUtils.isEmpty(ConfigStore.getInstance().getString("rice_xmpush_bind_key")));
	}

	public static String getXgPushToken() {
		return ConfigStore.getInstance().getString("rice_xgpush_bind_key");
	}
	
	public static String getXmPushToken() {
		return ConfigStore.getInstance().getString("rice_xmpush_bind_key");
	}

    //腾讯推送绑定处理
    public static String getXgUserBind() {
        // Reads under the uid current now, so a user switch changes which value is returned.
        return ConfigStore.getInstance().getString(xgUserBindKeyName + AccountManager.getInstance().getUid());
    }
    
    //小米推送绑定处理
    public static String getXmUserBind() {
        return ConfigStore.getInstance().getString(xmUserBindKeyName + AccountManager.getInstance().getUid());
    }
 
}
