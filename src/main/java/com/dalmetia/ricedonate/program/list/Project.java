/*
 * Holds one project entry parsed from JSON, and fromJsonArray converts an array element by element
 * through fromJson. Every key except "deadline_second" is read with getX, so a missing or mistyped
 * one throws JSONException. optInt makes an absent deadline zero.
 */
package com.dalmetia.ricedonate.program.list;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project {
	public int id;			// 项目ID
	public String coverImg;	// 项目封面图
	public String title;	// 项目标题
	public int riceDonate;	// 已筹粒数
	public int riceTotal;	// 总目标粒数
	public int progress;	// 进度
	public int status;		// 项目状态：0-筹米成功；1-正在捐米；2-有新进展；3-执行完成；4-筹米失败
	public String siteTagName;	// 站点标签名
	public int deadlineSecond;	// 截止时间（秒）
	public int myDonateRice;	// 我的捐米粒数
	
	public static Project fromJson(JSONObject json) throws JSONException {
		Project project = new Project();
		project.id = json.getInt("project_id");
		project.coverImg = json.getString("cover_img");
		project.title = json.getString("title");
		project.riceDonate = json.getInt("rice_donate");
		project.riceTotal = json.getInt("rice_total");
		project.progress = json.getInt("progress");
		project.status = json.getInt("status");
		project.siteTagName = json.getString("site_tag_name");
		project.deadlineSecond = json.optInt("deadline_second");
		// Read from "my_donate_project_rice". ProjectAdapter hides the donation line when this is
		// zero.
		project.myDonateRice = json.getInt("my_donate_project_rice");
		return project;
	}
	
	public static List<Project> fromJsonArray(JSONArray json) throws JSONException {
		List<Project> projectList = new ArrayList<Project>();
		// Order matches the array, and one bad element fails the whole list.
		for(int i = 0; i < json.length(); i++) {
			projectList.add(fromJson(json.getJSONObject(i)));
		}
		return projectList;
	}
}
