package com.dalmetia.ricedonate.framework.account.login;

import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the phone registration of PerfectFileActivity: the new account, or the error code,
 * goes to its handler.
 */
class PhoneRegisterCallback extends JsonResponseHandler {
	private PerfectFileActivity activity;

	PhoneRegisterCallback(PerfectFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		super.onSuccess(statusCode, headers, response);
		int error = 0;
		try {
			error = response.getInt("error");
			if (error == 0) {
				UserAccount account = UserAccount.fromJson(response.getJSONObject("data"));
				activity.handler.obtainMessage(PerfectFileHandler.MSG_REGISTER_OK, account).sendToTarget();
				return;
			}
		} catch (Exception e) {
		}
		activity.handler.obtainMessage(PerfectFileHandler.MSG_REGISTER_FAIL, error, 0).sendToTarget();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		super.onFailure(statusCode, headers, throwable, errorResponse);
		activity.handler.obtainMessage(PerfectFileHandler.MSG_REGISTER_FAIL, 0, 0).sendToTarget();
	}
}
