/*
 * Holds the integer fields rice, sequence and reply read from a JSON object; fromJson throws
 * JSONException if any of them is missing or not a number.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow2;

import org.json.JSONException;
import org.json.JSONObject;

public class RiceReply {
    public int rice = 0;
    public int sequence = 0;
    public int reply = 0;

    public static RiceReply fromJson(JSONObject json) throws JSONException {
        RiceReply reply = new RiceReply();
        reply.rice = json.getInt("rice");
        reply.sequence = json.getInt("sequence");
        reply.reply = json.getInt("reply");
        return reply;
    }
}
