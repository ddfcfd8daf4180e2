/*
 * Records the last phone call started from a contact slot and places it with an ACTION_CALL
 * intent; isValid tells whether such a record is complete.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 拨打电话记录
 */
public class CallRecord {
	public int position = -1;
	public String name;
	public String phone;
	public long callTime;

	/**
	 * Fields are stored before startActivity, so they stay set even if startActivity throws; phone
	 * must be non-null because it is trimmed.
	 */
	public void dial(int position, String name, String phone, Context c) {
		this.position = position;
		this.name = name;
		this.phone = phone;
		this.callTime = System.currentTimeMillis(); 
		String uri = "tel:" + phone.trim();
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse(uri));
		c.startActivity(intent);
	}

	public boolean isValid() {
		return (position != -1) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone) && callTime != 0;
	}

	/**
	 * Clearing position alone is enough to make isValid return false.
	 */
	public void reset() {
		position = -1;
	}

}
