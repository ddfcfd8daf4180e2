/*
 * Uploads the step counter's current count for the signed-in account as request 504 and reports
 * the outcome on EventBus as ValueHolder 4 for success or 5 for failure. The record is saved
 * before sending. On success the server's total steps and consecutive-day goal are written back
 * into the record and saved again. lastUploadTime is the throttle state, set when a request goes
 * out and reset to 0 when any response arrives.
 */
package com.dalmetia.ricedonate.fetchrice.controller;

import de.greenrobot.event.EventBus;

import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.fetchrice.model.ValueHolder;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class StepUploader {

	private long lastUploadTime = 0;
	
	public void uploadSteps(final int yesterdayStep) {
		//限制3分钟内只上传1次
		if ((lastUploadTime > 0) && (System.currentTimeMillis() < lastUploadTime + 180 * 1000)) {
			return;
		}
		
		// Without a network, failure is posted at once and the timestamp is not set, so an
		// immediate retry is not throttled.
		if (!AppUtils.isNetworkConnected(DonateApplication.getInstance())) {
			EventBus.getDefault().post(new ValueHolder(5));
			return;
		}
		lastUploadTime = System.currentTimeMillis();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		// The record's current count is sent as step_inc_num.
		params.put("step_inc_num", "" + StepCounter2.getInstance().getRecord().getStepCount());
		StepCounter2.getInstance().save();

		ApiClient.getInstance().sendRequest(504, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Reset before parsing, so error codes and parse failures also unblock the
					// next upload.
					lastUploadTime = 0;
					 if (response.getInt("error") == 0) {
						JSONObject data = response.getJSONObject("data");
						//用服务器返回的数据更新本地记录
						StepUploader.this.applyServerConfig(data);
						EventBus.getDefault().post(new ValueHolder(4));
					} else {
						EventBus.getDefault().post(new ValueHolder(5));
					}
				} catch (Exception igrone) {
					EventBus.getDefault().post(new ValueHolder(5));
					DebugLog.logError("-----duan walk ENTRY:  Err" + response.toString());
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				lastUploadTime = 0;
				EventBus.getDefault().post(new ValueHolder(5));
				DebugLog.logError("-----duan Walk ENTRY: err");
			}
		});
	}
	
	/**
	 * optInt yields 0 for a missing key, so an absent field overwrites the stored total or goal
	 * with 0.
	 */
	private void applyServerConfig(JSONObject data) {
		try {
			StepCounter2.getInstance().getRecord().setAllStepNum(data.optInt("all_step_num"));
			StepCounter2.getInstance().getRecord().setWalkGoalPerDay(data.optInt("walk_goal_consday"));
			StepCounter2.getInstance().save();
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
}
