/*
 * Plain holder with public fields and no behaviour of its own; PushManager fills it from a push
 * batch and other code reads the fields directly.
 */
package com.dalmetia.ricedonate.message.entity;

/**
 * One item of a push batch as PushManager reads it: module picks what the app does with it, msg
 * gives the rest. time is in milliseconds.
 */
public class PushMessage {
	public String title;
	public String body;
	public int module;
	public int id;
	public String url;
	public String messageContentId;
	public long receiveTime;
	public int status;
	public int type;
	public long time;
}
