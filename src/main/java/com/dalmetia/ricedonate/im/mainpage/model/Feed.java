/*
 * Model of one feed post built from a JSON object, with parseList mapping an array of such objects
 * in order. parse reads most keys with the strict getters, so a missing or mistyped key throws
 * JSONException. Only tag_url and tag_title are optional, and they default to the empty string.
 * Pictures are appended in array order. The share object is kept both as its JSON text and as a
 * parsed ShareInfo.
 */
package com.dalmetia.ricedonate.im.mainpage.model;

import com.dalmetia.ricedonate.message.entity.DynamicMessage;
import com.dalmetia.ricedonate.program.model.ShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed {

	public int id=0;//动态ID
	
	public String uid="";
    public String nickname="";
    
    public String content="";
    
    public int userType = 0;//用户类型
    
    public String avatar="";
    public long createTime=0L;
    
    public String tagUrl="";
    public String tagTitle="";
    
    public int discussNum=0;//评论数
    public String discussUrl="";
    
    public int likeNum=0;//喜欢数量
    public int liked=0;//是否已经喜欢
    
    /**
     * Starts empty; parse only appends to it.
     */
    public List<DynamicMessage.Pictures> pics=new ArrayList<DynamicMessage.Pictures>();
    
    public ShareInfo share=new ShareInfo();
    
    public String shareRaw;
	
	public static Feed parse(JSONObject json)throws JSONException
	{
		Feed f=new Feed();
		f.id=json.getInt("id");
		f.uid=json.getString("uid");
		f.nickname=json.getString("nickname");
		f.content=json.getString("content");
		f.avatar=json.getString("avatar");
		f.userType=json.getInt("user_type");
		f.tagUrl=json.optString("tag_url");
		f.tagTitle=json.optString("tag_title");
		f.discussNum=json.getInt("discuss_num");
		f.discussUrl=json.getString("discuss_url");
		f.likeNum=json.getInt("like_num");
		f.liked=json.getInt("is_liked");
		f.createTime=json.getLong("create_time");
		// The pics array is required. An empty array leaves pics empty.
		JSONArray array=json.getJSONArray("pics");
		for (int i=0;i<array.length();i++)
		{
			f.pics.add(DynamicMessage.Pictures.fromJson(array.getJSONObject(i)));
		}
		JSONObject share=json.getJSONObject("share");
		// Concatenating with "" stores the share object's JSON text through its toString.
		f.shareRaw=share+"";
		f.share=ShareInfo.parse(share);
		return f;
	}
	
	public static List<Feed> parseList(JSONArray array) throws JSONException
	{
		List<Feed> list=new ArrayList<Feed>();
		// One malformed element throws and discards every feed already parsed from the array.
		for (int i=0;i<array.length();i++)
		{
			list.add(Feed.parse(array.getJSONObject(i)));
		}
		return list;
	}
}
