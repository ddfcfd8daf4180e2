package com.dalmetia.ricedonate.entry.model;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.HashMap;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a project dynamic from a notice: marks the notice's message read (903) and loads the
 * dynamic (13, recentdetail: data.url, type, web_id, is_donate, user_score); they come back as a
 * ProgramDynamicEvent on the bus (errorCode 0 on success). The dynamic's project (data.project,
 * read as ProjectDetail.parse reads request 2) and its share info become ProgramState.currentDetail
 * and currentShare first, which the dynamic's page (ProgramDetailWebPage) shows.
 */
public class ProgramDynamicJumpModel {

	public static class ProgramDynamicEvent {
		public int errorCode;
		public String url;
		public int type;
		/** The dynamic's web page id, whether the user donated to it (1) and the score given; 0 when not sent. */
		public int webDetailId;
		public int isDonate;
		public int userScore;

		public ProgramDynamicEvent(int errorCode, String url, int type) {
			this.errorCode = errorCode;
			this.url = url;
			this.type = type;
		}
	}

	public static void loadDynamicAndMarkRead(int dynamicId, int messageId) {
		HashMap<String, String> readParams = new HashMap<String, String>();
		readParams.put("uid", AccountManager.getInstance().getUid());
		readParams.put("message_id", "" + messageId);
		ApiClient.getInstance().sendRequest(903, readParams, new JsonResponseHandler());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("dynamic_id", "" + dynamicId);
		ApiClient.getInstance().sendRequest(13, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int error = response.optInt("error", -1);
				if (error == 0) {
					try {
						JSONObject data = response.getJSONObject("data");
						ProgramState.currentDetail = ProjectDetail.parse(data.getJSONObject("project"));
						ProgramState.currentShare = ProgramState.currentDetail.shareInfo;
						ProgramDynamicEvent event = new ProgramDynamicEvent(0, data.optString("url"), data.optInt("type"));
						event.webDetailId = data.optInt("web_id");
						event.isDonate = data.optInt("is_donate");
						event.userScore = data.optInt("user_score");
						EventBus.getDefault().post(event);
						return;
					} catch (JSONException e) {
						DebugLog.logError(e.getMessage());
					}
					error = -1;
				}
				EventBus.getDefault().post(new ProgramDynamicEvent(error, null, 0));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				EventBus.getDefault().post(new ProgramDynamicEvent(-1, null, 0));
			}
		});
	}
}
