/*
 * Uploads the device step history to the app server, at most once every ten minutes unless forced.
 * syncSteps checks the throttle, then builds two JSON array strings from the step counter's
 * record: one of today's half-hour totals and one of daily totals. It passes both to uploadSteps,
 * which only inspects the server reply for logging.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove2;

import android.util.Log;

import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class StepSyncer
{
    /**
     * Starting at 0 means the first call in a process passes the throttle.
     */
    private static long lastSyncTime = 0;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static long syncInterval = 10 * 60 * 1000;

    /**
     * Builds 48 half-hour entries starting at today's midnight. The quarter array must hold at
     * least 96 values; otherwise the index error is caught and the entries built so far are
     * returned.
     */
    private static String buildLast24Hours()
    {
        int[] steps = StepCounter2.getInstance().getRecord().getQuarterSteps().getQuarterSteps();
        // startOfDay returns milliseconds, and dividing by 1000 gives the seconds used in
        // timestamps.
        long startTime = AppUtils.startOfDay(System.currentTimeMillis()) / 1000;
        JSONArray last24 = new JSONArray();
        try
        {
            for (int i = 0; i < 24 * 2; ++i)
            {
                JSONObject obj = new JSONObject();
                // Example: i = 3 gives startTime + 5400, ninety minutes after midnight, with
                // steps[6] + steps[7]. Timestamps here are sent as strings.
                obj.put("timestamp", "" + (startTime + i * 30 * 60));
                // two quarter-hour slots make one half-hour entry
                obj.put("step", steps[i * 2] + steps[i * 2 + 1]);
                last24.put(obj);
            }
        }
        catch (Exception e)
        {
            DebugLog.logError(e.getMessage());
        }

        return "" + last24;
    }

    /**
     * Produces eight entries: seven past days, oldest first, then today.
     */
    private static String buildLast7Days()
    {
        int[] steps = StepCounter2.getInstance().getRecord().getDaysSteps().getLast7DaysSteps();
        long startTime = AppUtils.startOfDay(System.currentTimeMillis()) / 1000;
        JSONArray last7 = new JSONArray();
        try
        {
            for (int i = 0; i < 7; ++i)
            {
                JSONObject obj = new JSONObject();
                // i = 0 gives midnight minus 7 × 86400 seconds, a week ago, paired with steps[0];
                // i = 6 gives yesterday's midnight with steps[6].
                obj.put("timestamp", "" + (startTime - 86400 * (7 - i)));
                obj.put("step", steps[i]);
                last7.put(obj);
            }

            JSONObject obj = new JSONObject();
            // Unlike the entries above, this timestamp is stored as a number, not a string.
            // Today's count comes from getTodaySteps rather than the seven-day array.
            obj.put("timestamp", startTime);
            obj.put("step", StepCounter2.getInstance().getRecord().getTodaySteps());
            last7.put(obj);
        }
        catch (Exception e)
        {
            DebugLog.logError(e.getMessage());
        }

        return "" + last7;
    }

    /**
     * Sends request 504 with today's increment and both arrays; the eight-entry daily array goes
     * under the key last_6.
     */
    private static void uploadSteps(String last_24, String last_7)
    {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("step_inc_num", StepCounter2.getInstance().getRecord().getTodayIncrement() + "");
        params.put("proto_ver", "2");
        params.put("last_24", last_24);
        params.put("last_6", last_7);

        StepCounter2.getInstance().getRecord().getDaysSteps();
        ApiClient.getInstance().sendRequest(504, params, new JsonResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
            {
                super.onFailure(statusCode, headers, throwable, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                try
                {
                    // Only error 7 inside data is logged, together with the params sent. Other
                    // codes, transport failures and parse errors are dropped silently.
                    int error = response.getJSONObject("data").getInt("error");
                    if (error == 7)
                    {
                        Log.e("syncer", "sync:" + response + " " + String.valueOf(params));
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * needForce skips the throttle. lastSyncTime is updated before the request goes out, so a
     * failed upload still blocks unforced syncs for ten minutes. Example: a call 300000 ms after
     * the last sync is below 600000 and returns at once.
     */
    public static void syncSteps(boolean needForce)
    {
        if (System.currentTimeMillis() - lastSyncTime < syncInterval && !needForce)
            return;

        lastSyncTime = System.currentTimeMillis();

        String last_24 = buildLast24Hours();
        String last_7 = buildLast7Days();
        uploadSteps(last_24, last_7);
    }
}
