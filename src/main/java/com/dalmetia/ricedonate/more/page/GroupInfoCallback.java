/*
 * Turns the info reply into handler messages, so the activity's views change only inside
 * GroupHandler.
 */
package com.dalmetia.ricedonate.more.page;

import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reply to the rice-group info request (804): data.url is the group page, data.status 1 means
 * the user has already applied. Hands the result to the page's handler: what 1 (arg1 = status)
 * or what 2 when the request failed.
 */
class GroupInfoCallback extends JsonResponseHandler {
	private RiceGroupActivity activity;

	GroupInfoCallback(RiceGroupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			if (response.getInt("error") == 0) {
				JSONObject data = response.getJSONObject("data");
				String url = data.optString("url");
				// An empty url keeps the page's existing homeUrl.
				if (url.length() > 0) {
					activity.homeUrl = url;
				}
				// status travels as arg1; a missing status reads as 0, which shows the apply
				// entry.
				activity.handler.obtainMessage(1, data.optInt("status"), 0).sendToTarget();
				return;
			}
		} catch (Exception e) {
		}
		// A non-zero error or a parse exception ends the same way as a network failure.
		activity.handler.obtainMessage(2).sendToTarget();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		activity.handler.obtainMessage(2).sendToTarget();
	}
}
