/*
 * Keeps the single in-memory user account, loaded by init from preferences under "account_save"
 * and written back as JSON by saveAccount. init must run before saveAccount or logout, because
 * both use the storage it creates. Most getters return an empty string or zero unless the held
 * account has a non-empty uid. Every setter changes the held account and then calls saveAccount,
 * which also starts the step counter and posts an AccountChangedEvent. logout clears both the
 * memory copy and the stored JSON and clears the program state, while the alias methods near the
 * end forward to the main getters under other names.
 */
package com.dalmetia.ricedonate.framework.account;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.text.TextUtils;

import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.framework.storage.PrefsStore;
import com.dalmetia.ricedonate.program.model.ProgramState;

import org.json.JSONObject;

/**
 * 账户信息管理
 */
public class AccountManager {

	/**
	 * Null until init runs.
	 */
	private PrefsStore storage;

	private UserAccount account;

	public void init(Context ctx) {
		storage = new PrefsStore(ctx);

		String account_json = storage.get("account_save");
		// An empty string is what logout writes, so it loads as no account.
		if (!TextUtils.isEmpty(account_json)) {
			// Malformed JSON, or a stored object missing uid, nickname, passport or avatar, makes
			// fromJson throw and leaves the user logged out.
			try {
				account = UserAccount.fromJson(new JSONObject(account_json));
			} catch (Exception e) {
				account = null;
			}
		} else {
			account = null;
		}
	}

	/**
	 * Only reachable through getInstance.
	 */
	private AccountManager() {

	}

	/**
	 * Memory is updated even if toJson returns null; in that case the previously stored JSON stays
	 * on disk. The step counter start and the event post run in both cases.
	 */
	public void saveAccount(UserAccount account) {
		this.account = account;

		String account_json = account.toJson();
		if (!TextUtils.isEmpty(account_json)) {
			storage.put("account_save", account_json);
		}

		StepCounter2.getInstance().start(DonateApplication.getInstance());
		EventBus.getDefault().post(new AccountChangedEvent());
	}

	public UserAccount getAccount() {
		return account != null ? account : null;
	}

	/**
	 * Logged in means an account is held and its uid is non-empty.
	 */
	public boolean isLoggedIn() {
		return (account != null && account.isLoggedIn()) ? true : false;
	}

	public boolean isSpecialUser() {
		return (account != null && account.isLoggedIn() && account.isSpecialUser());
	}

	public String getUid() {
		return account != null && account.isLoggedIn() ? account.uid : "";
	}

	public String getNickname() {
		return account != null && account.isLoggedIn() ? account.nickname : "";
	}

	public String getAvatar() {
		return account != null && account.isLoggedIn() ? account.avatar : "";
	}

	public String getUidMd5() {
		return account != null && account.isLoggedIn() ? account.uidMd5 : "";
	}

	public int getSex() {
		return account != null && account.isLoggedIn() ? account.sex : 0;
	}

	public String getPassport() {
		return account != null && account.isLoggedIn() ? account.passport : "";
	}
	public int getLevel() {
		return account != null && account.isLoggedIn() ? account.level : 0;
	}

	/**
	 * The setters of sex, nickname, avatar and passport save only when logged in.
	 */
	public void setSex(int sex) {
		if (account != null && account.isLoggedIn()) {
			account.sex = sex;
			saveAccount(account);
		}
	}

	public void setNickname(String nickname) {
		if (account != null && account.isLoggedIn()) {
			account.nickname = nickname;
			saveAccount(account);
		}
	}

	public void setAvatar(String avatar) {
		if (account != null && account.isLoggedIn()) {
			account.avatar = avatar;
			saveAccount(account);
		}
	}

	public void setPassport(String passport) {
		if (account != null && account.isLoggedIn()) {
			account.passport = passport;
			saveAccount(account);
		}
	}

	public void setUserInviteCode(String user_invite_code) {
		if (account != null && account.isLoggedIn()) {
			account.userInviteCode = user_invite_code;
			saveAccount(account);
		}
	}

	public void setInviteCode(String inviteCode) {
		if (account != null && account.isLoggedIn()) {
			account.inviteCode = inviteCode;
			saveAccount(account);
		}
	}

	public String getInviteCode() {
		// The literal text "null" also maps to "", so a stored invite_code of "null" reads as "".
		return account != null && account.isLoggedIn() ? account.inviteCode.equals("null") ? "" : account.inviteCode : "";
	}

	public void setLevel(int level) {
		if (account != null && account.isLoggedIn()) {
			account.level = level;
			saveAccount(account);
		}
	}

	public int getUserType() {
		return account != null && account.isLoggedIn() ? account.userType : 0;
	}

	public void logout() {
		account = null;
		// Stores an empty string rather than removing the key; init treats it as no saved account.
		storage.put("account_save", "");

		ProgramState.clearProgram();
	}

	public String getUserInviteCode() {
		// Unlike the guarded getters, this reads the field directly, so an account must be held.
		// The same precondition applies to getIntroduction and the bound checks below.
		return account.userInviteCode;
	}

	public void setIntroduction(String introduction) {
		if (account != null && account.isLoggedIn()) {
			account.introduction = introduction;
			saveAccount(account);
		}
	}

	public String getIntroduction() {
		return account.introduction;
	}


	public boolean hasBoundPassport() {
		// True when any one of the QQ, Weibo or Weixin pass flags equals 1.
		return account.hasBoundPassport();
	}

	public boolean isQqBound() {
		return account.isQqBound();
	}

	public boolean isWeixinBound() {
		return account.isWeixinBound();
	}

	public boolean isWeiboBound() {
		return account.isWeiboBound();
	}

	/**
	 * The names other screens use for the members above.
	 */
	public boolean isLogin() {
		return isLoggedIn();
	}

	public boolean isLoggedOut() {
		return !isLoggedIn();
	}

	/** A guest is the account registered silently at first start (user type 4). */
	public boolean isGuest() {
		return isSpecialUser();
	}

	public String getUserId() {
		return getUid();
	}

	public String getAvatarUrl() {
		return getAvatar();
	}

	public String getHeadUrl() {
		return getAvatar();
	}

	public int getGender() {
		return getSex();
	}

	public String getSignature() {
		return getIntroduction();
	}

	public String getHatUrl() {
		return account != null && account.isLoggedIn() ? account.hat : "";
	}

	public void setHatUrl(String hat) {
		if (account != null && account.isLoggedIn()) {
			account.hat = hat;
			saveAccount(account);
		}
	}

	public static AccountManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		/**
		 * Created once, when getInstance first loads this holder class.
		 */
		static final AccountManager INSTANCE = new AccountManager();
	}

}
