/*
 * Parses a card response into its status, consecutive-day count and rice amount, plus an optional
 * bless card parsed by MorningCardInfo.fromJson; fields start at zero or null, so absent optional
 * parts stay empty.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard2;

import com.dalmetia.ricedonate.program.model.ShareInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CardResult {
	
	public int status;
	public int consDay;
	public int rice;
	
	public ShareInfo model;
	public MorningCardInfo blessCard;
	
	public CardResult()
	{
		this.status = 0;
		this.consDay = 0;
		this.rice = 0;
		this.model = null;
		this.blessCard = null;
	}
	
	public static CardResult fromJson(JSONObject json) throws JSONException
	{
		CardResult result = new CardResult();
		
		// status, cons_day and rice are required: getInt throws JSONException if any is missing or
		// not numeric, and no partial result is returned.
		result.status = json.getInt("status");
		result.consDay = json.getInt("cons_day");
		result.rice = json.getInt("rice");
		
		if(json.has("bless_card"))
		{
			result.blessCard = MorningCardInfo.fromJson(json.optJSONObject("bless_card"));
		}
		
		return result;
	}
}
