/*
 * Profile model built by parse from JSON. The blocked value decides how much is read: 0, or a
 * missing key, fills the full profile through parseInto. Any other value reads only uid, avatar,
 * nickname and the user_type flags, leaving every other field at its default. parseInto fills and
 * returns the instance it is given, requires most keys, and gives defaults to the optional ones.
 * The medal list is parsed through MedalInfo.parseList.
 */
package com.dalmetia.ricedonate.im.mainpage.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	
	/**
	 * Unlike the other strings, uid has no default and stays null until parsed.
	 */
	public String uid;
	
	public String avatar="";
	
	public String bigAvatar="";
	
	public String nickname="";
	
	public String introduction="";
	
	public int followNum=0;
	
	public int fansNum=0;
	
	public int defaultAvatar=0;//当前是否使用默认头像
	
	public int level=0;//等级
	
	public boolean oneself=false;//true-自己，false-不是自己
	
	public int followStatus=0;//与此用户的关注状态
	
	public boolean partner=false;//partner_status为1时为true
	
	public boolean verified=false;//user_type为1时为true
	
	public boolean organization=false;//user_type为2时为true
	
	public boolean heraldFlag=false;
	public String heraldUrl="";
	/**
	 * Only parseInto sets userType. The blocked path sets the verified and organization flags but
	 * leaves this at 0.
	 */
	public int userType=0;
	
	public String levelExplainUrl="";//等级说明地址

	public int walkGoalTotal=0;

	public int getupAttendTotal=0;//起床出席数

	public int ricedailyCorrectTotal=0;//答对题目数

	public int chatTotal=0;//聊天次数
	
	public int joinedDay=0;//加入天数
	
	public List<MedalInfo> medals=new ArrayList<MedalInfo>();

	public int blocked=0;//0-解析全部信息，其他-只解析基本信息
	public boolean inBlacklist=false;//是否在黑名单中
	
	public String coreUserUrl="";
	public String fansUserUrl="";
	
	public static UserProfile parse(JSONObject json) throws JSONException
	{
		UserProfile up=new UserProfile();
		// A missing blocked key counts as 0, which means the full profile is parsed.
		up.blocked=json.optInt("blocked",0);
		if (up.blocked==0) {
			up=parseInto(json,up);
		}else {
			up.uid=json.getString("uid");
			up.avatar=json.getString("avatar");
			up.nickname=json.getString("nickname");
			// user_type is required here. Only 1 and 2 set a flag; any other value leaves both
			// false.
			if(json.getInt("user_type")==1){
				up.verified=true;
			}else if(json.getInt("user_type")==2){
				up.organization=true;
			}
		}
        
        return up;
	}
	
	public static UserProfile parseInto(JSONObject json,UserProfile up) throws JSONException
	{
		up.uid=json.getString("uid");
		up.avatar=json.getString("avatar");
		// big_avatar falls back to the avatar read on the line above, so the order of these two
		// lines matters.
		up.bigAvatar=json.optString("big_avatar", up.avatar);
		up.introduction=json.getString("introduction");
		up.nickname=json.getString("nickname");
		up.followNum=json.getInt("follow_num");
		up.fansNum=json.getInt("fans_num");
		up.defaultAvatar=json.getInt("is_default_avatar");
		up.level=json.optInt("level",0);
		// oneself is required, and any value other than 1 means false.
		if(json.getInt("oneself")==1){
			up.oneself=true;
		}else{
			up.oneself=false;
		}
		// optInt without a default gives 0 when follow_status is absent.
		up.followStatus=json.optInt("follow_status");
		if(json.optInt("partner_status",0)==1){
			up.partner=true;
		}else{
			up.partner=false;
		}
        
        up.walkGoalTotal=json.getInt("walk_goal_total");
        up.chatTotal=json.getInt("chat_total");
        up.ricedailyCorrectTotal=json.getInt("ricedaily_correct_total");
        up.getupAttendTotal=json.getInt("getup_attend_total");
        up.joinedDay=json.optInt("joined_day");
        
        // user_medal is required and replaces the default empty list.
        up.medals=MedalInfo.parseList(json.getJSONArray("user_medal"));
        
        up.userType=json.getInt("user_type");
        // These flags are only set to true and never cleared. On a fresh instance from parse they
        // start out false.
        if(json.getInt("user_type")==1){
			up.verified=true;
		}
        if(json.getInt("user_type")==2){
			up.organization=true;
		}
        if(json.optInt("herald_flag")==1){
        	up.heraldFlag=true;
		}
		up.heraldUrl=json.optString("herald_url");
		
        up.levelExplainUrl=json.optString("level_explain_url");
        
        // Only an in_blacklist of exactly 1 sets the flag. A missing key leaves it false.
        if(json.optInt("in_blacklist",0)==1){
        	up.inBlacklist=true;
        }
        
		up.coreUserUrl=json.optString("core_user_url");
		up.fansUserUrl=json.optString("fans_user_url");
		return up;
	}
}
