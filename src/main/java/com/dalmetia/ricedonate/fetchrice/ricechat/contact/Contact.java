/*
 * Models one contact slot: name, phone, a call state and the last call time, plus an in-memory
 * photo and answered flag that are never written to JSON. toJson, fromJson and the list forms
 * convert to and from the JSON array that ContactStore keeps. State is stored as its enum ordinal,
 * so the enum's order is part of the stored format. Two static lookups map a slot position to one
 * of three monster images.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat.contact;

import android.graphics.Bitmap;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
	/**
	 * Order matters: state is stored by ordinal, so NO_DATA is 0 and GAINED is 3.
	 */
	public static enum ContactState {
		NO_DATA, DOING, FINISH, GAINED
	}

	public long lastCallTime;
	public boolean answered = false;
	public Bitmap photo = null;
	public String name = "";
	public String phone = "";
	public ContactState state = ContactState.NO_DATA;

	/**
	 * Positions 0 to 5 cycle through three images (0 and 3 give monster1, 1 and 4 monster2, 2 and
	 * 5 monster3); any other index returns 0.
	 */
	public static int getMonsterDrawable(int index){
		int res = 0;
		switch (index) {
		case 0:
			res = R.drawable.rice_chat_monster1;
			break;
		case 1:
			res = R.drawable.rice_chat_monster2;
			break;
		case 2:
			res = R.drawable.rice_chat_monster3;
			break;
		case 3:
			res = R.drawable.rice_chat_monster1;
			break;
		case 4:
			res = R.drawable.rice_chat_monster2;
			break;
		case 5:
			res = R.drawable.rice_chat_monster3;
			break;
		default:
			break;
		}
		return res;
	}
	
	public static Contact fromJson(JSONObject json) throws JSONException {
		Contact c = new Contact();
		c.name = json.getString("name");
		c.phone = json.getString("phone_number");
		// An ordinal outside 0 to 3 throws ArrayIndexOutOfBoundsException rather than
		// JSONException.
		c.state = ContactState.values()[json.getInt("state")];
		c.lastCallTime = json.getLong("last_phone_time");
		return c;
	}

	public static String listToJson(List<Contact> list) {
		JSONArray array = new JSONArray();
		for (Contact contact : list) {
			JSONObject json = contact.toJson();
			// A contact whose toJson returns null is written as a default empty contact, so array
			// positions still line up with list positions.
			if (json != null)
				array.put(json);
			else {
				Contact c = new Contact();
				array.put(c.toJson());
			}
		}
		return array.toString();
	}
	
	public static List<Contact> listFromJson(JSONArray array) throws JSONException {
		List<Contact> list = new ArrayList<Contact>();
		for (int i = 0; i < array.length(); i++) {
			list.add(Contact.fromJson(array.getJSONObject(i)));
		}
		return list;
	}

	public static int getMonsterImageRes(int index) {
		int res = 0;
		switch (index) {
		case 0:
			res = R.drawable.rice_chat_monster1;
			break;
		case 1:
			res = R.drawable.rice_chat_monster2;
			break;
		case 2:
			res = R.drawable.rice_chat_monster3;
			break;
		case 3:
			res = R.drawable.rice_chat_monster1;
			break;
		case 4:
			res = R.drawable.rice_chat_monster2;
			break;
		case 5:
			res = R.drawable.rice_chat_monster3;
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Returns null instead of throwing when a put fails, after logging the message.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("phone_number", phone);
			json.put("state", state.ordinal());
			json.put("last_phone_time", lastCallTime);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
			json = null;
		}
		return json;
	}
	
	/**
	 * Starts a slot in DOING with lastCallTime 0, so weeksBetween later measures from the epoch.
	 */
	public void begin(String name, String phone){
		this.state = ContactState.DOING;
		this.answered = false;
		this.name = name;
		this.phone = phone;
		this.lastCallTime = 0;
	}
}
