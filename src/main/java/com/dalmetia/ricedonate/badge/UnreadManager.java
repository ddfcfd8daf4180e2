package com.dalmetia.ricedonate.badge;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * The red dots of the tab bar and the message pages: the server's unread count per module
 * ("recent", "mytab", "friend", "personal", "event", "chat"), fetched through dot.php show (1402)
 * and cleared through dot.php cleandot (1403). New counts are announced with a PullMessageEvent.
 */
public class UnreadManager {
	private static UnreadManager instance;

	private HashMap<String, Integer> counts = new HashMap<String, Integer>();

	public static synchronized UnreadManager getInstance() {
		if (instance == null) {
			instance = new UnreadManager();
		}
		return instance;
	}

	public void fetchUnreadCounts() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(1402, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("error") == 0) {
						JSONObject data = response.getJSONObject("data");
						Iterator<String> keys = data.keys();
						while (keys.hasNext()) {
							String module = keys.next();
							counts.put(module, data.optInt(module));
						}
						// the message centre and the tabs redraw their dots on it
						EventBus.getDefault().post(new PullMessageEvent());
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}
			}
		});
	}

	public boolean hasUnread(String module) {
		Integer count = counts.get(module);
		return count != null && count > 0;
	}

	public boolean hasRecentUnread() {
		return hasUnread("recent");
	}

	public boolean hasMytabUnread() {
		return hasUnread("mytab");
	}

	public void clearModuleUnread(String module) {
		counts.put(module, 0);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("module", module);
		ApiClient.getInstance().sendRequest(1403, params, new JsonResponseHandler());
	}

	public void clearEventUnread() {
		clearModuleUnread("event");
	}

	public void clearChatUnread() {
		clearModuleUnread("chat");
	}
}
