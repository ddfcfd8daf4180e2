/*
 * Parses exhibition list JSON into a title, a total and Exhibition entries, and turns entries into
 * ProgramBanner objects used elsewhere. fromJson reads the wrapper object and hands each element
 * of "exhibits" to Exhibition.fromJson, and fromJsonArray does the same for a bare array. Required
 * keys are read with getX calls, so a missing or mistyped one throws JSONException and aborts the
 * whole parse. Optional keys use optX and fall back to defaults.
 */
package com.dalmetia.ricedonate.program.list;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dalmetia.ricedonate.program.model.ProgramBanner;

public class ExhibitionList {
	public String title;
	/**
	 * Read from "exhibits_total" rather than counted from the array, so it can differ from
	 * exhibits.size().
	 */
	public int exhibitsTotal;
	public List<Exhibition> exhibits;
	
	/**
	 * Keeps fields non-null, so a list built without fromJson is empty rather than null.
	 */
	public ExhibitionList() {
		title = "";
		exhibitsTotal = 0;
		exhibits = new ArrayList<Exhibition>();
	}

	public static ExhibitionList fromJson(JSONObject json) throws JSONException {
		ExhibitionList result = new ExhibitionList();
		result.title = json.getString("title");
		result.exhibitsTotal = json.getInt("exhibits_total");
		
		JSONArray exhibitArray = json.getJSONArray("exhibits");
		// One malformed element throws, and no partial list is returned.
		for(int i = 0; i < exhibitArray.length(); ++i) {
			result.exhibits.add(Exhibition.fromJson(exhibitArray.getJSONObject(i)));
		}
		return result;
	}
	
	public static List<Exhibition> fromJsonArray(JSONArray json) throws JSONException {
		List<Exhibition> result = new ArrayList<Exhibition>();
		for(int i = 0; i < json.length(); i++) {
			result.add(Exhibition.fromJson(json.getJSONObject(i)));
		}
		return result;
	}
	
	/**
	 * Preserves order: item i of the result comes from exhibits entry i.
	 */
	public List<ProgramBanner> toItems() {
		List<ProgramBanner> items = new ArrayList<ProgramBanner>();
		for(int i = 0; i < exhibits.size(); ++i) {
			items.add(exhibits.get(i).toItem());
		}
		return items;
	}
	
	public static class Exhibition {
		public int exhibitId;	// ID
		public String coverImg;	// 封面图
		public String img;		// 图片
		public String title;	// 标题
		public String subtitle;	// 副标题
		public String district;	// 所在区县
		public String money;	// 金额
		public String field;	// 领域
		public String clickUrl;	// 点击跳转的页面地址
		public int status;		// 状态：1-进行中（新）；2-进行中；3-已结束
		public String webTitle;	// 网页标题
		public String shareTitle;	// 分享标题
		public String shareSummary;	// 分享摘要
		public String weiboSummary;	// 微博分享摘要
		public String shareImgUrl;		// 分享图片URL
		public String shareImgUrlWeibo;	// 微博分享图片URL
		public String shareUrl;
		
		/**
		 * Every string starts empty and every number at zero, so keys that optional parsing skips
		 * keep these values.
		 */
		public Exhibition() {
			exhibitId = 0;
			coverImg = "";
			img = "";
			title = "";
			subtitle = "";
			district = "";
			money = "";
			field = "";
			clickUrl = "";
			status = 0;
			webTitle = "";
			shareTitle = "";
			shareSummary = "";
			weiboSummary = "";
			shareImgUrl = "";
			shareImgUrlWeibo = "";
			shareUrl = "";
		}
		
		public static Exhibition fromJson(JSONObject json) throws JSONException {
			Exhibition result = new Exhibition();
			result.exhibitId = json.getInt("exhibit_id");
			// optString gives an empty string when the key is absent. By contrast, img, title,
			// money, field and click_url must be present.
			result.coverImg = json.optString("cover_img");
			result.img = json.getString("img");
			result.title = json.getString("title");
			result.subtitle = json.optString("subtitle");
			result.district = json.optString("district");
			result.money = json.getString("money");
			result.field = json.getString("field");
			result.clickUrl = json.getString("click_url");
			result.status = json.getInt("status");
			result.webTitle = json.optString("web_title");
			// The share block is optional; when it is missing, all six share fields keep their
			// empty defaults.
			JSONObject shareJson = json.optJSONObject("share");
			if(shareJson != null) {
				result.shareTitle = shareJson.optString("title");
				result.shareSummary = shareJson.optString("summary");
				result.weiboSummary = shareJson.optString("weibo_summary");
				result.shareImgUrl = shareJson.optString("img_url");
				result.shareImgUrlWeibo = shareJson.optString("img_url_weibo");
				result.shareUrl = shareJson.optString("url");
			}
			return result;
		}
		
		/**
		 * Copies only the id, link, cover and share data. The banner title comes from webTitle
		 * rather than title, and img, subtitle, district, money, field and status are not carried
		 * over.
		 */
		public ProgramBanner toItem() {
			ProgramBanner item = new ProgramBanner();
			item.id = exhibitId;
			item.clickUrl = clickUrl;
			item.title = webTitle;
			item.coverImageUrl = coverImg;
			item.shareTitle = shareTitle;
			item.shareSummary = shareSummary;
			item.weiboSummary = weiboSummary;
			item.shareImageUrl = shareImgUrl;
			item.weiboImageUrl = shareImgUrlWeibo;
			item.shareUrl = shareUrl;
			return item;
		}
	}
}
