package com.dalmetia.ricedonate.framework.account.login;

/**
 * Reply to the third-party registration of PerfectFileActivity; handled as the phone one.
 */
class ThirdRegisterCallback extends PhoneRegisterCallback {

	ThirdRegisterCallback(PerfectFileActivity activity) {
		super(activity);
	}
}
