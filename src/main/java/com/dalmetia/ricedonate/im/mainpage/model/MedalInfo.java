/*
 * Model of one medal parsed from JSON. The small image and the two text lines fill a grid slot in
 * MedalAdapter, while the big image, title and description fill MedalDialog. Status picks the grid
 * text color.
 */
package com.dalmetia.ricedonate.im.mainpage.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedalInfo {

	public String lineTwo="";
	
	public String title="";
	
	public String imageUrl="";
	public String bigImageUrl="";
	
	public String lineOne="";
	
	public String description="";
	
	/**
	 * MedalAdapter gives status 0 and status 1 distinct text colors.
	 */
	public int status=0;
	
	public static MedalInfo parse(JSONObject json) throws JSONException
	{
		MedalInfo medal=new MedalInfo();
		medal.lineTwo=json.getString("line_two");
		// Only title is optional and becomes the empty string when absent. Every other key is
		// required and throws if missing.
		medal.title=json.optString("title");
		medal.imageUrl=json.getString("img");
		medal.bigImageUrl=json.getString("big_img");
		medal.lineOne=json.getString("line_one");
		medal.description=json.getString("description");
		medal.status=json.getInt("status");
		
		return medal;
	}
	
	public static List<MedalInfo> parseList(JSONArray jsonArray) throws JSONException
	{
		List<MedalInfo> result=new ArrayList<MedalInfo>();
		// Keeps array order. Any bad element aborts the whole list.
		for (int i=0;i<jsonArray.length();i++)
		{
			result.add(MedalInfo.parse(jsonArray.getJSONObject(i)));
		}
		return result;
	}
	
}
