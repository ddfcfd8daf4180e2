/*
 * A Serializable field bag with no logic, so it can be put into Intent extras. Unset string fields
 * stay null and gender stays 0.
 */
package com.dalmetia.ricedonate.login;

import java.io.Serializable;

/**
 * One sign-in or sign-up attempt, handed between the login screens (extras "login_bean",
 * "reg_bean") and posted on the bus by the QQ and Weibo sign-in listeners.
 */
public class LoginBean implements Serializable {

	/**
	 * Kept fixed so that serialized copies still read back after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	/** Phone number or third-party open id sent as passport/openid. */
	public String passport;
	public String password;
	/** "0" for a phone account. */
	public String accountType;
	public String accessToken;
	public String unionId;
	/** Phone number the SMS code goes to. */
	public String phone;
	public String verificationCode;
	/** Company invite code. */
	public String code;
	public String nickname;
	public String avatarUrl;
	/** 1 male, 2 female, 0 unknown. */
	public int gender;
	public String loginType;
	public String platformType;
	public String uid;
	public String openId;
}
