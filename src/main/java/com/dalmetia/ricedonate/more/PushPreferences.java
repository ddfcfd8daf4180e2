/*
 * Wraps four boolean keys in the push_setting preference store. Each is read through
 * PrefsUtil.getBoolean2 with true as the fallback, so a switch that was never set reads as on.
 */
package com.dalmetia.ricedonate.more;

import com.dalmetia.ricedonate.util.PrefsUtil;

/**
 * The four push switches of the push settings page: rice-know notices, rice-chat reminders,
 * rice-move reminders and in-app (project) pushes. All are on until the user turns them off.
 */
public class PushPreferences {

	/**
	 * Name of the store shared by all four keys; renaming it would make every switch read as on
	 * again.
	 */
	private static final String PREF_NAME = "push_setting";

	public static boolean isPushKnown() {
		return PrefsUtil.getBoolean2(PREF_NAME, "push_known", true);
	}

	public static void setPushKnown(boolean on) {
		PrefsUtil.putBoolean2(PREF_NAME, "push_known", on);
	}

	public static boolean isPushChat() {
		return PrefsUtil.getBoolean2(PREF_NAME, "push_chat", true);
	}

	public static void setPushChat(boolean on) {
		PrefsUtil.putBoolean2(PREF_NAME, "push_chat", on);
	}

	public static boolean isPushMove() {
		return PrefsUtil.getBoolean2(PREF_NAME, "push_move", true);
	}

	public static void setPushMove(boolean on) {
		PrefsUtil.putBoolean2(PREF_NAME, "push_move", on);
	}

	public static boolean isPushInner() {
		return PrefsUtil.getBoolean2(PREF_NAME, "push_inner", true);
	}

	public static void setPushInner(boolean on) {
		PrefsUtil.putBoolean2(PREF_NAME, "push_inner", on);
	}
}
