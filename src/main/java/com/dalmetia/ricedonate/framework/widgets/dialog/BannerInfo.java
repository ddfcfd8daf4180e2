/*
 * A plain holder filled by the caller and read by the dialog; every text and URL starts as an
 * empty string rather than null, while readyListener stays null until set.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

/**
 * Content of a medal pop-up (server window type 1) for MedalDialog: texts, the five image URLs and
 * the listener told when all images have loaded.
 */
public class BannerInfo {
	public String title = "";
	public String content = "";
	public String okText = "";
	public String star1Url = "";
	public String star2Url = "";
	public String star3Url = "";
	public String middleUrl = "";
	public String toastUrl = "";
	public DialogReadyListener readyListener;
}
