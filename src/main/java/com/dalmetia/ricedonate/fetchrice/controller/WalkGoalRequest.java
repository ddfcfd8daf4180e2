/*
 * Sends a chosen daily walking goal as request 409 with proto_ver 2 and turns the reply into
 * messages on the inherited handler. Success sends 5, with the server time in obj, rice in arg1
 * and consecutive goal days in arg2. Error codes 8005 and 8006 become 32 and 33, and any other
 * error, parse exception or network failure becomes 6. Every post checks for a null handler, so
 * with none set the result is dropped.
 */
package com.dalmetia.ricedonate.fetchrice.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalmetia.ricedonate.app.ContextHandlerHolder;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class WalkGoalRequest extends ContextHandlerHolder {

	public WalkGoalRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	public void clear() {
		super.clear();
	}

	public void requestWalkGoal(int targetGoal) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("walk_goal", "" + targetGoal);
		params.put("proto_ver", "2");
		
		ApiClient.getInstance().sendRequest(409, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						JSONObject data = response.getJSONObject("data");
						if (handler != null) {
							Message msg = handler.obtainMessage(5);
							// A missing server_time gives 0, but a missing rice or
							// walk_goal_consday makes getInt throw, which falls into the catch and
							// sends 6 instead.
							msg.obj = Integer.valueOf(data.optInt("server_time"));
							msg.arg1 = data.getInt("rice");
							msg.arg2 = data.getInt("walk_goal_consday");
							// The full response goes to DialogManager before the message is
							// posted, and only when a handler exists.
							DialogManager.getInstance().handleResponse(response);
							msg.sendToTarget();
						}
					} else if (error == 8005) {
						if (handler != null) {
							handler.obtainMessage(32).sendToTarget();
						}
					} else if (error == 8006) {
						if (handler != null) {
							handler.obtainMessage(33).sendToTarget();
						}
					} else {
						if (handler != null) {
							handler.obtainMessage(6).sendToTarget();
						}
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) {
						handler.obtainMessage(6).sendToTarget();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					handler.obtainMessage(6).sendToTarget();
				}
			}
		});

	}
	
}
