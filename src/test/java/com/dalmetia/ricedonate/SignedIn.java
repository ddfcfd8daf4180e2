/*
 * Sets up the starting state most UI tests share: a fresh Phone, the seed server user with the
 * given uid saved as the signed-in account, and the guide marked as seen. start builds on phone
 * and then launches, so the account and the flag are in place before the app opens.
 */
package com.dalmetia.ricedonate;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.storage.PrefsStore;

import device.Phone;
import server.ApiServer;

/** Test start: a seed user who signed in before (the account kept, the guide seen), on a fresh phone. */
public final class SignedIn {

	/** The phone with the user's account, not yet started. */
	public static Phone phone(ApiServer server, String uid) throws Exception {
		Phone phone = new Phone();
		// Passes the server's own JSON for the user through UserAccount.fromJson, so the saved
		// account carries the seed values for that uid; it is saved through the AccountManager
		// singleton and not on this phone object.
		AccountManager.getInstance().saveAccount(UserAccount.fromJson(server.state().userJson(server.state().userByUid(uid))));
		new PrefsStore(phone.app()).put("guide_already", "1");
		return phone;
	}

	/** The phone started: the app opens on tab 1. */
	public static Phone start(ApiServer server, String uid) throws Exception {
		Phone phone = phone(server, uid);
		// Waiting for quiet lets the launch finish before callers start clicking.
		phone.launch().waitQuiet();
		return phone;
	}
}
