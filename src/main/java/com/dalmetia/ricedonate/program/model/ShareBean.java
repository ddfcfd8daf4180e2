/*
 * Bundles share content for five targets, filled from the keys weibo, wechat, moments, qq and
 * qzone of one JSON object, and passed between components as a Parcelable. The five entries are
 * written and read in the same fixed order, which the parcel format depends on.
 */
package com.dalmetia.ricedonate.program.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ShareBean implements Parcelable {
    public ShareContent weiboBean = new ShareContent();
    public ShareContent weixinBean = new ShareContent();
    public ShareContent momentsBean = new ShareContent();
    public ShareContent qqBean = new ShareContent();
    public ShareContent qzoneBean = new ShareContent();

    public static ShareBean parseBean(JSONObject jsonObject) {
        ShareBean bean = new ShareBean();
        // optJSONObject gives null when a key is absent or is not an object, and loadFrom reads
        // from it directly, so each of the five keys must hold an object.
        bean.weiboBean.loadFrom(jsonObject.optJSONObject("weibo"));
        bean.weixinBean.loadFrom(jsonObject.optJSONObject("wechat"));
        bean.momentsBean.loadFrom(jsonObject.optJSONObject("moments"));
        bean.qqBean.loadFrom(jsonObject.optJSONObject("qq"));
        bean.qzoneBean.loadFrom(jsonObject.optJSONObject("qzone"));
        return bean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match the reads in createFromParcel: weibo, wechat, moments, qq,
        // qzone.
        parcel.writeParcelable(weiboBean, i);
        parcel.writeParcelable(weixinBean, i);
        parcel.writeParcelable(momentsBean, i);
        parcel.writeParcelable(qqBean, i);
        parcel.writeParcelable(qzoneBean, i);
    }

    public static final Creator<ShareBean> CREATOR = new Creator<ShareBean>() {
        @Override
        public ShareBean createFromParcel(Parcel parcel) {
            ShareBean shareBean = new ShareBean();
            shareBean.weiboBean = parcel.readParcelable(ShareContent.class.getClassLoader());
            shareBean.weixinBean = parcel.readParcelable(ShareContent.class.getClassLoader());
            shareBean.momentsBean = parcel.readParcelable(ShareContent.class.getClassLoader());
            shareBean.qqBean = parcel.readParcelable(ShareContent.class.getClassLoader());
            shareBean.qzoneBean = parcel.readParcelable(ShareContent.class.getClassLoader());
            return shareBean;
        }

        @Override
        public ShareBean[] newArray(int i) {
            return new ShareBean[i];
        }
    };
}
