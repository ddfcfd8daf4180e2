/*
 * Carries the title, summary, link and image for sharing to one target, plus flags for selection,
 * for an empty link and for sharing only a local image. loadFrom fills the four text fields from
 * JSON, and the Parcelable methods write and read all nine values in one fixed order.
 */
package com.dalmetia.ricedonate.program.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ShareContent implements Parcelable {
    public String title = "";
    public String summary = "";
    public String url = "";
    public String imageUrl = "";
    public boolean checked = false;
    private String extra = "";
    // The link is empty (ShareInfo.urlEmpty); a local image to share and whether to share only it.
    public boolean urlEmpty = false;
    private String imagePath = "";
    public boolean imageOnly = false;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Only these four fields change; extra, imagePath and the flags keep their values. jsonObject
     * must not be null, and absent keys become empty strings.
     */
    public void loadFrom(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        summary = jsonObject.optString("summary");
        url = jsonObject.optString("url");
        imageUrl = jsonObject.optString("img_url");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(summary);
        parcel.writeString(url);
        parcel.writeString(imageUrl);
        parcel.writeString(extra);
        // Booleans go into the parcel as one byte, 1 or 0, and are read back as true for any
        // non-zero byte.
        parcel.writeByte((byte) (checked ? 1 : 0));
        parcel.writeByte((byte) (urlEmpty ? 1 : 0));
        parcel.writeString(imagePath);
        parcel.writeByte((byte) (imageOnly ? 1 : 0));
    }

    public static final Creator<ShareContent> CREATOR = new Creator<ShareContent>() {

        // Reads in exactly the order writeToParcel writes, so a new field has to be added to both
        // methods at the same position.
        @Override
        public ShareContent createFromParcel(Parcel parcel) {
            ShareContent bean = new ShareContent();
            bean.title = parcel.readString();
            bean.summary = parcel.readString();
            bean.url = parcel.readString();
            bean.imageUrl = parcel.readString();
            bean.extra = parcel.readString();
            bean.checked = parcel.readByte() != 0;
            bean.urlEmpty = parcel.readByte() != 0;
            bean.imagePath = parcel.readString();
            bean.imageOnly = parcel.readByte() != 0;
            return bean;
        }

        @Override
        public ShareContent[] newArray(int i) {
            return new ShareContent[i];
        }
    };
}
