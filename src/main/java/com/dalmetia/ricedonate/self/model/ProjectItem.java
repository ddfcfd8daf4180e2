/*
 * Parses one project JSON object, or an array of them, into a ProjectItem whose public fields
 * OngoingProgramAdapter and ProjectCache read. Keys read with opt* fall back to 0 or an empty
 * string when missing, while title, rice_donate, rice_total, my_donate_project_rice and
 * operation_tag use get* and make parse throw JSONException if absent. parseList lets that
 * exception end the whole list.
 */
package com.dalmetia.ricedonate.self.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectItem {
	public long time;
	public String title = "";
	public int projectId;
	public String date = "";
	public String projectThumb = "";
	public String coverImg = "";
	public int status = 0;
	public int progress = 0;
	public int myDonateRice = 0;
	public String siteTagName = "";
	/**
	 * The -1 default applies only to items not built by parse, which always overwrites it.
	 */
	public int operationTag=-1;
	public String requiredTitle;
	public int riceDonate;
	public int riceTotal;
	public int deadlineSecond;
	public int myDonateRiceRequired;
	
	public static ProjectItem parse(JSONObject jan) throws JSONException {
		ProjectItem temp = new ProjectItem();

		temp.time = jan.optLong("time");
		temp.title = jan.optString("title");
		temp.projectId = jan.optInt("project_id");
		temp.projectThumb = jan.optString("project_thumb");
		temp.status = jan.optInt("status");
		temp.progress = jan.optInt("progress");
		temp.myDonateRice = jan.optInt("my_donate_project_rice");
		temp.coverImg = jan.optString("cover_img");
		temp.siteTagName=jan.optString("site_tag_name");
		// time holds seconds, hence the factor 1000 for Date; 86400 is midnight 1970.01.02 UTC,
		// which the default time zone may shift by a day. Without a time key, date stays "".
		if(jan.has("time")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			temp.date = sdf.format(new Date(temp.time * 1000));
		}
		temp.requiredTitle=jan.getString("title");
		temp.riceDonate=jan.getInt("rice_donate");
		temp.riceTotal=jan.getInt("rice_total");
		temp.deadlineSecond=jan.optInt("deadline_second");
		// Same key as myDonateRice above but read strictly, so a missing key throws here even
		// though the optInt read succeeded.
		temp.myDonateRiceRequired=jan.getInt("my_donate_project_rice");
		temp.operationTag=jan.getInt("operation_tag");
		return temp;
	}
	
	public int getProjectId() {
		return projectId;
	}
		public static List<ProjectItem> parseList(JSONArray janArray) throws JSONException{
			
			List<ProjectItem> list = new ArrayList<ProjectItem>();
			for (int i=0; i<janArray.length(); i++) {
				list.add(ProjectItem.parse(janArray.getJSONObject(i)));
			}
			
			return list;
		}
}
