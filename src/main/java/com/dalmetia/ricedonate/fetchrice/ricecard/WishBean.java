/*
 * Holds one wish as parsed from a server JSON object and can pass through a Parcel. parseBeans
 * builds a page of them, and update copies another bean's fields into this one.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishBean implements Parcelable {
	public static final Parcelable.Creator<WishBean> CREATOR = new Parcelable.Creator<WishBean>() {
		@Override
		public WishBean createFromParcel(Parcel in) {
			return new WishBean(in);
		}

		@Override
		public WishBean[] newArray(int size) {
			return new WishBean[size];
		}
	};

	/**
	 * Server getup_wish_id; the wish list page uses it as the paging cursor and to match like
	 * updates.
	 */
	public int id;
	public String content;
	public String uid;
	public String avatarUrl;
	public String nickname;
	public int timeStamp;
	public int userType = 0; // Support institution.
	public int likeNum;
	public boolean isPublic;
	public boolean hasFavored;// 是否当前用户已经点赞

	public WishBean() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, booleans as 0 or 1 ints;
	 * userType is not in the parcel, so it keeps its default 0 here.
	 */
	private WishBean(Parcel in) {
		this.id = in.readInt();
		this.content = in.readString();
		this.uid = in.readString();
		this.avatarUrl = in.readString();
		this.nickname = in.readString();
		this.timeStamp = in.readInt();
		this.likeNum = in.readInt();
		if(in.readInt()==0){
			this.isPublic = false;
		}else{
			this.isPublic = true;
		}
		
		if(in.readInt()==0){
			this.hasFavored = false;
		}else{
			this.hasFavored = true;
		}
	}

	/**
	 * getInt and getString throw JSONException when a key is missing, so those fields are
	 * required; like_num, user_type, public and is_like use optInt and become 0 or false when
	 * absent.
	 */
	public static WishBean parseBean(JSONObject json) throws JSONException {
		WishBean bean = new WishBean();
		bean.id = json.getInt("getup_wish_id");
		bean.content = json.getString("content");
		bean.uid = json.getString("uid");
		bean.avatarUrl = json.getString("avatar");
		bean.nickname = json.getString("nickname");
		bean.timeStamp = json.getInt("create_time");
		bean.likeNum = json.optInt("like_num");
		bean.userType = json.optInt("user_type");
		if(json.optInt("public") == 0){
			bean.isPublic = false;
		}else{
			bean.isPublic = true;
		}
		if(json.optInt("is_like") == 0){
			bean.hasFavored = false;
		}else{
			bean.hasFavored = true;
		}

		return bean;
	}

	/**
	 * One malformed element throws, and no list is returned for the page.
	 */
	public static List<WishBean> parseBeans(JSONArray jsons) throws JSONException {
		List<WishBean> beans = new ArrayList<WishBean>();
		for (int i = 0; i < jsons.length(); ++i) {
			beans.add(parseBean(jsons.getJSONObject(i)));
		}

		return beans;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Copies every field except userType.
	 */
	public void update(WishBean bean) {
		this.id = bean.id;
		this.content = bean.content;
		this.uid = bean.uid;
		this.avatarUrl = bean.avatarUrl;
		this.nickname = bean.nickname;
		this.timeStamp = bean.timeStamp;
		this.likeNum = bean.likeNum;
		this.isPublic = bean.isPublic;
		this.hasFavored = bean.hasFavored;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeString(this.content);
		out.writeString(this.uid);
		out.writeString(this.avatarUrl);
		out.writeString(this.nickname);
		out.writeInt(this.timeStamp);
		out.writeInt(this.likeNum);
		if(this.isPublic){
			out.writeInt(1);
		}else{
			out.writeInt(0);
		}
		if(this.hasFavored){
			out.writeInt(1);
		}else{
			out.writeInt(0);
		}
		
	}
}
