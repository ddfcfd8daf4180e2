/*
 * Holds share text, links and images parsed from JSON and turns them into a ShareBean with one
 * bean per share target. Per-platform values fall back to the general title, summary, url or image
 * when they are empty. Implementing Serializable lets the object be written with Java
 * serialization.
 */
package com.dalmetia.ricedonate.program.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfo implements Serializable {

    public String title = "";
    public String summary = "";
    public String url = "";
    public String imgUrl = "";
    public String imgUrlWeibo = "";
    public String weiboSummary = "";
    public String weiboUrl = "";
    /**
     * Not set by parse; it is passed to the Weibo bean's setExtra as it stands.
     */
    public String weiboExtra = "";

    public String qqTitle = "";
    public String qqSummary = "";
    public String qqUrl = "";
    public String momentsTitle = "";
    public String momentsUrl = "";

    /**
     * Not set by parse; stays 0.
     */
    public int shareStyle = 0;
    /**
     * Set only when the required url parses as an empty string, and then copied onto every target
     * bean except Weibo.
     */
    public boolean urlEmpty = false;

    public static ShareInfo parse(JSONObject obj) throws JSONException {
        ShareInfo item = new ShareInfo();

        item.title = obj.getString("title");
        item.summary = obj.getString("summary");
        item.url = obj.getString("url");
        item.imgUrl = obj.getString("img_url");

        // Falls back to imgUrl when img_url_weibo is absent or empty.
        item.imgUrlWeibo = obj.optString("img_url_weibo");
        if (TextUtils.isEmpty(item.imgUrlWeibo)) {
            item.imgUrlWeibo = item.imgUrl;
        }

        if (item.url.equals("")) {
            item.urlEmpty = true;
        }

        // weibo_summary is read only when present; otherwise the empty default stays, and
        // toShareBean then uses summary.
        if (obj.has("weibo_summary")) {
            item.weiboSummary = obj.getString("weibo_summary");
        }

        // All platform-specific values are optional and become empty strings when missing, which
        // triggers the fallbacks in toShareBean.
        item.qqTitle = obj.optString("qq_title");
        item.qqSummary = obj.optString("qq_summary");
        item.momentsTitle = obj.optString("moments_title");
        item.qqUrl = obj.optString("qq_url");
        item.weiboUrl = obj.optString("weibo_url");
        item.momentsUrl = obj.optString("moments_url");

        return item;
    }

    /**
     * QQ takes its own url, title and summary when set. Moments falls back for url and title but
     * always uses the general summary. Qzone and WeChat always use the general values. Weibo falls
     * back for image, url and summary but always uses the general title. For example, an empty
     * qqUrl with url X gives the QQ bean X.
     */
    public ShareBean toShareBean() {
        ShareBean bean = new ShareBean();
        bean.qqBean.url = qqUrl.equals("") ? url : qqUrl;
        bean.qqBean.title = qqTitle.equals("") ? title : qqTitle;
        bean.qqBean.summary = qqSummary.equals("") ? summary : qqSummary;
        bean.qqBean.imageUrl = imgUrl;
        bean.qqBean.urlEmpty = urlEmpty;
        bean.momentsBean.url = momentsUrl.equals("") ? url : momentsUrl;
        bean.momentsBean.title = momentsTitle.equals("") ? title : momentsTitle;
        bean.momentsBean.summary = summary;
        bean.momentsBean.imageUrl = imgUrl;
        bean.momentsBean.urlEmpty = urlEmpty;
        bean.qzoneBean.imageUrl = imgUrl;
        bean.qzoneBean.url = url;
        bean.qzoneBean.title = title;
        bean.qzoneBean.summary = summary;
        bean.qzoneBean.urlEmpty = urlEmpty;
        bean.weixinBean.imageUrl = imgUrl;
        bean.weixinBean.url = url;
        bean.weixinBean.title = title;
        bean.weixinBean.summary = summary;
        bean.weixinBean.urlEmpty = urlEmpty;
        // Needed for objects not built by parse, whose imgUrlWeibo keeps its empty default.
        bean.weiboBean.imageUrl = imgUrlWeibo.equals("") ? imgUrl : imgUrlWeibo;
        bean.weiboBean.url = weiboUrl.equals("") ? url : weiboUrl;
        bean.weiboBean.title = title;
        bean.weiboBean.summary = weiboSummary.equals("") ? summary : weiboSummary;
        bean.weiboBean.setExtra(weiboExtra);
        return bean;
    }

    /**
     * Treats both null and an empty string as empty.
     */
    public boolean isTitleEmpty() {
        if (title == null || title.equals("")) {
            return true;
        } else {
            return false;
        }
    }
}
