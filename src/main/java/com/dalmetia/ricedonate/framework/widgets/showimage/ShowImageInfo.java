/*
 * Serializable record of an image's URL, width and height, filled from the matching keys of a JSON
 * object, with absent numbers read as 0.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import java.io.Serializable;

import org.json.JSONObject;

public class ShowImageInfo implements Serializable{
    public String url;
    public int width;
    public int height;
    
    public static ShowImageInfo fromJson(JSONObject json){
        ShowImageInfo bean = new ShowImageInfo();
        bean.url = json.optString("url");
        bean.width = json.optInt("width");
        bean.height = json.optInt("height");
        return bean;
    }
}
