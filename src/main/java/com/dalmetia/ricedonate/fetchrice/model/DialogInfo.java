/*
 * Plain holder for the texts, image URLs, pixel sizes and button colors that EggsDialog reads once
 * while binding its views. Its color strings are hex digits without a leading '#', which
 * EggsDialog adds.
 */
package com.dalmetia.ricedonate.fetchrice.model;

public class DialogInfo{
    /**用户头像url*/
    public String headImageUrl = "";
    /**头像高度*/
    public int headHeight = 200;
    /**头像宽度*/
    public int headWidth = 200;
    public String secondaryText = "";
    public int secondaryWidth = 200;
    public int secondaryHeight = 200;
    /**标题*/
    public String titleText = "";
    /**内容*/
    public String describeText = "";
    /**标题图片的url*/
    public String titleImageUrl = "";
    /**按钮文字*/
    public String buttonText = "ok";
    /**按钮文字颜色*/
    public String buttonTextColor = "000000";
    /**按钮背景颜色*/
    public String buttonBackgroundColor = "000000";
	
}
