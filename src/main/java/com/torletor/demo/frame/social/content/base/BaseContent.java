package com.torletor.demo.frame.social.content.base;

/**
 * What is shared: title, text, the page link and the picture (an http URL or a local file path).
 */
public abstract class BaseContent {
	public String title = "";
	public String description = "";
	public String url = "";
	public String imageUrl = "";
}
