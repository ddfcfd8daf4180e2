/*
 * Groups the high, medium and thumbnail renditions of an image, each parsed by
 * ImageVariant.fromJson from the nested object under the same JSON key.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import java.io.Serializable;

import org.json.JSONObject;

public class ImageVariants implements Serializable {
    
    /**
     * Defaults are empty ImageVariant objects, so a missing key leaves a non-null field.
     */
    public ImageVariant high = new ImageVariant();
    public ImageVariant medium = new ImageVariant();
    public ImageVariant thumbnail = new ImageVariant();
    
    public static ImageVariants fromJson(JSONObject json){
        ImageVariants bean = new ImageVariants();
        if(json.has("high")){
            bean.high = ImageVariant.fromJson(json.optJSONObject("high"));
        }
        
        if(json.has("medium")){
            bean.medium = ImageVariant.fromJson(json.optJSONObject("medium"));
        }
        
        if(json.has("thumbnail")){
            bean.thumbnail = ImageVariant.fromJson(json.optJSONObject("thumbnail"));
        }
        return bean;
    }
}
