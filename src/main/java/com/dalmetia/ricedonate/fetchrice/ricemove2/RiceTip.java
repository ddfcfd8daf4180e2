/*
 * Parses tip entries, each with an id, text and two image URLs, from JSON objects or an array of
 * them.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiceTip
{
    public int expressionId = -1;
    public String title = "";
    public String thumbUrl = "";
    public String imageUrl = "";

    public static RiceTip parse(JSONObject data) throws JSONException
    {
        RiceTip riceTip = new RiceTip();

        // All four keys are required; getInt or getString throws JSONException if one is missing.
        riceTip.expressionId = data.getInt("id");
        riceTip.title = data.getString("tip");
        riceTip.thumbUrl = data.getString("small_img");
        riceTip.imageUrl = data.getString("img");

        return riceTip;
    }

    /**
     * Parses elements in order. One bad element throws and discards the whole list, and an empty
     * array gives an empty list.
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
