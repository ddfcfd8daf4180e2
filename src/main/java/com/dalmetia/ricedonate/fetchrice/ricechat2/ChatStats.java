/*
 * Keeps two call counters, an all-time total and this week's number. They are stored as a JSON
 * string in preferences under a key built from the current account, so each account has its own
 * counts. load returns zeros when nothing is stored or parsing fails, and save writes the current
 * values back.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat2;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatStats {

    public int totalCount = 0;
    public int thisWeekCount = 0;

    public ChatStats() {

    }

    public static ChatStats fromJson(JSONObject jo) throws JSONException {

        ChatStats cs = new ChatStats();

        cs.totalCount = jo.getInt("total");
        cs.thisWeekCount = jo.getInt("this_week_num");

        return cs;
    }

    private JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("total", totalCount);
            jo.put("this_week_num", thisWeekCount);

        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
            jo = null;
        }

        return jo;
    }

    public static ChatStats load() {
        ChatStats cs = new ChatStats();
        try {
            String json = PrefsUtil.getString2("chat", "chat_info_" + AccountManager.getInstance().getUidMd5(), "");
            // An empty stored string means nothing has been saved yet, so the zeroed defaults are
            // returned.
            if (!json.equals("")) {
                JSONObject jo = new JSONObject(json);
                cs = ChatStats.fromJson(jo);
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }

        return cs;
    }

    public void save() {
        // If toJson returns null, the concatenation stores the text "null", which load then fails
        // to parse and answers with zeros.
        PrefsUtil.putString2("chat", "chat_info_" + AccountManager.getInstance().getUidMd5(), "" + toJson());
    }
}
