/*
 * Parses the older institution payload with the same rules as InstitutionDetail.fromJson for the
 * keys they share, but without background_img and fans_num, and with the project list added. The
 * "project_list" array is kept twice: parsed into ProjectItem objects in plist, and as the raw
 * JSONArray in project_list. The "fields" array reuses InstitutionDetail's field parser.
 */
package com.dalmetia.ricedonate.institution.detail;

import java.util.List;

import com.dalmetia.ricedonate.self.model.ProjectItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//通用的机构信息
public class InstitutionInfo {
	public String short_intro = "";	//简短介绍
	public String intro = "";	//详情介绍
	public String struct_img = "";	//封面
	public String title = "";
	public boolean oneself = false;	//是否自己
	public boolean follow = false;	//是否已关注
	public int facticity = 0;
	public int timeliness = 0;
	public int satisfaction = 0;
	public List<ProjectItem> plist;
	public List<InstitutionDetail.InstitutionField> flist;
	public JSONArray project_list;
	
	public int group = 0;//是否是特殊盟主
	public String intro_url = "http://www.donation-portal.example";	//介绍地址
	public int requestType;
	public String requestId;
	public String recipientKey = "";
	
	public String recipientUid = "";
	public int project_count;//个人经历数
	
	public static InstitutionInfo fromJson(JSONObject data) throws JSONException{
		InstitutionInfo ii = new InstitutionInfo();
		// title, struct_img, intro, short_intro, project_list and fields are required, since
		// getString and getJSONArray throw JSONException when they are absent.
		ii.title = data.getString("title");
		ii.struct_img = data.getString("struct_img");
		ii.intro = data.getString("intro");
		ii.short_intro = data.getString("short_intro");
		ii.group = data.optInt("group", 0);
		// For group 1, a missing intro_url turns the default into an empty string.
		if(ii.group == 1)
			ii.intro_url = data.optString("intro_url");
		ii.project_count = data.optInt("project_count", 0);
		
		int oneself = data.optInt("oneself", 0);
		if(oneself==0) ii.oneself = false;
		else ii.oneself = true;
		int follow = data.optInt("follow", 0);
		if(follow==0) ii.follow = false;
		else ii.follow = true;
		
		ii.recipientUid = data.optString("recipient_uid");
		
		ii.facticity = data.optInt("facticity", 0);
		ii.timeliness = data.optInt("timeliness", 0);
		ii.satisfaction = data.optInt("satisfaction", 0);
		ii.plist = ProjectItem.parseList(data.getJSONArray("project_list"));
		ii.flist = InstitutionDetail.InstitutionField.fromJsonArray(data.getJSONArray("fields"));
		ii.project_list = data.getJSONArray("project_list");
		return ii;
	}
}
