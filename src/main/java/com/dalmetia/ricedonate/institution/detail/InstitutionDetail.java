/*
 * Builds an institution's detail model from a server JSON object: the outer fromJson copies the
 * text fields, turns the 0/1 flags into booleans and passes the "fields" array to
 * InstitutionField.fromJsonArray, which calls InstitutionField.fromJson once per element.
 * requestType, requestId and requestKey are not read from JSON; the caller that issued the request
 * sets them.
 */
package com.dalmetia.ricedonate.institution.detail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//通用的机构信息
public class InstitutionDetail {
	public String short_intro = "";	//简短介绍
	public String intro = "";	//详情介绍
	public String struct_img = "";	//封面
	public String title = "";
	public boolean oneself = false;	//是否自己
	public boolean follow = false;	//是否已关注
	public int facticity = 0;
	public int timeliness = 0;
	public int satisfaction = 0;
	public List<InstitutionField> flist;
    public int fans_num;
	
	public int group = 0;//是否是特殊盟主
	public String intro_url = "http://www.donation-portal.example";	//介绍地址
	public int requestType;
	public String requestId;
	public String requestKey = "";
	
	public String recipientUid = "";
	public int project_count;//个人经历数
	public String background_img = "";
	
	public static class InstitutionField {
		public int field_id;
		public String title;
		
		public static InstitutionField fromJson(JSONObject json) throws JSONException{
			InstitutionField field = new InstitutionField();
			field.field_id = json.getInt("field_id");
			field.title = json.getString("title");
			return field;
		}
		
		/**
		 * Keeps array order, and an empty array gives an empty list. An element lacking field_id
		 * or title throws JSONException, so no partial list is returned.
		 */
		public static List<InstitutionField> fromJsonArray(JSONArray jsons) throws JSONException{
			List<InstitutionField> fields = new ArrayList<InstitutionField>();
			for(int i=0;i<jsons.length();i++){
				InstitutionField field = fromJson(jsons.getJSONObject(i));
				fields.add(field);
			}
			return fields;
		}
	}
    
	public static InstitutionDetail fromJson(JSONObject data) throws JSONException{
		InstitutionDetail ii = new InstitutionDetail();
		// getString and getJSONArray throw JSONException when a key is missing, so title,
		// struct_img, background_img, intro, short_intro and fields are required. The other keys
		// use opt* and fall back.
		ii.title = data.getString("title");
		ii.struct_img = data.getString("struct_img");
		ii.background_img = data.getString("background_img");
		ii.intro = data.getString("intro");
		ii.short_intro = data.getString("short_intro");
		ii.group = data.optInt("group", 0);
		// intro_url is read only for group 1; if that key is then absent, optString yields an
		// empty string, which replaces the default.
		if(ii.group == 1)
			ii.intro_url = data.optString("intro_url");
		ii.project_count = data.optInt("project_count", 0);
		
		int oneself = data.optInt("oneself", 0);
		// Any nonzero value counts as true, e.g. oneself 2 gives true; a missing or non-numeric
		// value gives 0, so false.
		if(oneself==0) ii.oneself = false;
		else ii.oneself = true;
		int follow = data.optInt("follow", 0);
		if(follow==0) ii.follow = false;
		else ii.follow = true;
		
		ii.recipientUid = data.optString("recipient_uid");
		
		ii.fans_num = data.optInt("fans_num");
		ii.facticity = data.optInt("facticity", 0);
		ii.timeliness = data.optInt("timeliness", 0);
		ii.satisfaction = data.optInt("satisfaction", 0);
		ii.flist = InstitutionField.fromJsonArray(data.getJSONArray("fields"));
		return ii;
	}
}
