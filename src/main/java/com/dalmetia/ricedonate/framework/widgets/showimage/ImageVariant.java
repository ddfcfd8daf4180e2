/*
 * Holds one rendition of an image: its URL, pixel width, height and size. fromJson reads these
 * from a JSON object, and any absent numeric key becomes 0.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import java.io.Serializable;

import org.json.JSONObject;

public class ImageVariant implements Serializable {
    public String url;
    public int width;
    public int height;
    public int size;
    
    public static ImageVariant fromJson(JSONObject json){
        ImageVariant bean = new ImageVariant();
        bean.url = json.optString("url");
        bean.width = json.optInt("width");
        bean.height = json.optInt("height");
        bean.size = json.optInt("size");
        return bean;
    }
}
