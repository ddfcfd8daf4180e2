package com.dalmetia.ricedonate.fetchrice.ricemove2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiceTip
{
    public int riceId = -1;
    public String tip = "";
    public String smallImg = "";
    public String img = "";

    /**
     * Builds a tip from one JSON object; any of id, tip, small_img or img missing makes it throw
     * JSONException.
     */
    public static RiceTip parse(JSONObject data) throws JSONException
    {
        RiceTip riceTip = new RiceTip();

        riceTip.riceId = data.getInt("id");
        riceTip.tip = data.getString("tip");
        riceTip.smallImg = data.getString("small_img");
        riceTip.img = data.getString("img");

        return riceTip;
    }

    /**
     * Keeps the array order; one bad element makes the whole call throw, and an empty array yields
     * an empty list.
     */
    public static List<RiceTip> parseList(JSONArray data) throws JSONException
    {
        List<RiceTip> result = new ArrayList<RiceTip>();

        for (int i = 0; i < data.length(); i++)
        {
            result.add(parse(data.getJSONObject(i)));
        }

        return result;
    }
}
