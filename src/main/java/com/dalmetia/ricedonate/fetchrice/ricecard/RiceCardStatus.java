/*
 * Holds three integer fields read from a JSON object. parse overwrites all the constructor
 * defaults (0, 0, 150), and getInt throws JSONException when "status", "cons_day" or "rice" is
 * missing or not a number.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import org.json.JSONException;
import org.json.JSONObject;

public class RiceCardStatus {
    public int status;
    public int consDay;
    public int rice;
    public RiceCardStatus() {
        status = 0;
        consDay = 0;
        rice = 150;
    }
    public static RiceCardStatus parse(JSONObject jsonObject) throws JSONException {
        RiceCardStatus data = new RiceCardStatus();
        data.status = jsonObject.getInt("status");
        data.consDay = jsonObject.getInt("cons_day");
        data.rice = jsonObject.getInt("rice");
        return data;
    }
}
