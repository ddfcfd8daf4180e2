/*
 * Holds one report reason: a title, a numeric type and a selected flag that starts false and that
 * ReportReasonAdapter reads to color its rows; the parsers never set selected.
 */
package com.dalmetia.ricedonate.self.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportReason{

	public String title;
	public int type;
	public boolean selected;

	public ReportReason(){
	 
	}
	
	public ReportReason(String title, int type){
			this.title=title;
			this.type=type;
	}
	
	/**
	 * Missing keys give an empty title and type 0 instead of throwing.
	 */
	public static ReportReason parse(JSONObject jan){
		ReportReason temp=new ReportReason();
		 
		temp.title=jan.optString("title");
		temp.type=jan.optInt("type");
		return temp;
	}
	
	public static List<ReportReason> parseList(JSONArray janArray) throws JSONException{
		List<ReportReason> list=new ArrayList<ReportReason>();
		for(int i=0;i< janArray.length();i++){
			list.add(ReportReason.parse(janArray.getJSONObject(i)));
		}
		return list;
	}
}
