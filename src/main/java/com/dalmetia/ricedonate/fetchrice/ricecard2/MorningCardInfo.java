/*
 * Builds one bless card from JSON: the second-based date becomes milliseconds and a month-day
 * label, text and like fields are copied, and each entry of an optional img array is parsed
 * through Pictures.fromJson.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.dalmetia.ricedonate.message.entity.DynamicMessage.Pictures;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MorningCardInfo {
	public long date;
	public String dateText;
	public String content;
	public String tag;
	public String uid;
	public String nickname;
	public String avatar;
	public String intro;
	public int thumbId;
	public int likeState;
	public int likeCount;
	public List<Pictures> images;
	
	public MorningCardInfo()
	{
		this.images = new ArrayList<Pictures>();
	}
	
	public static MorningCardInfo fromJson(JSONObject json) throws JSONException
	{
		MorningCardInfo info = new MorningCardInfo();
		// date arrives in seconds, and multiplying by 1000 gives the millisecond value Calendar
		// expects; the label uses the device's default time zone.
		info.date = json.getLong("date")*1000;
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(info.date);
		// Calendar.MONTH is zero-based, so January reads 0 and is shown as 1月.
		int month = ca.get(Calendar.MONTH)+1;
		int date = ca.get(Calendar.DAY_OF_MONTH);
		info.dateText = month + "月" + date + "日";
		info.content = json.getString("content");
		info.tag = json.getString("label");
		info.uid = json.optString("uid");
		info.nickname = json.optString("nickname");
		info.avatar = json.optString("avatar");
		info.intro = json.optString("intro");
		info.thumbId = json.optInt("thmid", 0);
		// A missing is_liked yields -1 rather than 0, so an absent flag differs from a sent 0.
		info.likeState = json.optInt("is_liked", -1);
		info.likeCount = json.optInt("like_num", 0);
		
		if(json.has("img"))
		{
			JSONArray pics = json.optJSONArray("img");
			for (int i = 0; i < pics.length(); i++) 
			{
				info.images.add(Pictures.fromJson(pics.getJSONObject(i)));
			}
		}
		
		return info;
	}
}
