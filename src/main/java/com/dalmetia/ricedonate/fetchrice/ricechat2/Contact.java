/*
 * Models one contact slot: name, number, optional avatar, weekly call count, last call time and a
 * fallback head picture index. An empty phone number marks the placeholder slot used for adding a
 * contact. Contacts round-trip through JSON, but the avatar bitmap is kept outside the JSON in a
 * cache keyed by phone number: toJson writes it and fromJson reads it back.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat2;

import android.graphics.Bitmap;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

    public String name = "";
    public String phoneNumber = "";
    public Bitmap avatar = null;

    public int weekCallCount = 0;
    public long lastCallTime = 0;

    /**
     * Index 0 to 2 of the default head drawable shown when no avatar is set.
     */
    public int baseHead = 0;
    public boolean pinned = false;

    public Contact() {
    }

    public Contact(String name, String phoneNumber, Bitmap avatar) {
        this.name = name;
        this.phoneNumber = phoneNumber;

        this.weekCallCount = 0;
        this.lastCallTime = 0;

        this.avatar = avatar;

        randomizeBaseHead();
    }

    // JSON
    // from
    public static Contact fromJson(JSONObject jo) throws JSONException {

        Contact contact = new Contact();

        contact.name = jo.getString("name");
        contact.phoneNumber = jo.getString("phone_number");
        contact.lastCallTime = jo.getLong("last_phone_time"); // if 0, it is Never
        contact.weekCallCount = jo.getInt("week_times");
        // This key is optional, so records saved without it load with the first head; the other
        // four keys are required and throw if missing.
        contact.baseHead = jo.optInt("base_head", 0);

        if (!contact.phoneNumber.equals("")) {
            contact.avatar = AppUtils.loadCachedBitmap("rice_chat_" + contact.phoneNumber);
        }

        return contact;
    }

    public static String toJsonArray(List<Contact> contacts) {
        JSONArray ja = new JSONArray();

        for (Contact contact : contacts) {
            JSONObject jo = contact.toJson();
            if (jo != null) {
                ja.put(jo);
            } else {
                // A contact that fails to serialize is replaced by an empty slot, so the array
                // keeps one entry per list position.
                contact = new Contact();
                ja.put(contact.toJson());
            }
        }
        return ja.toString();
    }

    public static List<Contact> fromJsonArray(JSONArray ja) throws JSONException {

        List<Contact> contacts = new ArrayList<Contact>();

        for (int i = 0; i < ja.length(); i ++) {
            JSONObject jo = ja.getJSONObject(i);
            Contact contact = Contact.fromJson(jo);

            contacts.add(contact);
        }
        return contacts;
    }

    // to
    public JSONObject toJson() {

        JSONObject jo = new JSONObject();

        try {
            jo.put("name", name);
            jo.put("phone_number", phoneNumber);
            jo.put("last_phone_time", lastCallTime);
            jo.put("week_times", weekCallCount);
            jo.put("base_head", baseHead);

            // the avatar is cached separately, keyed by phone number
            if ((avatar != null) && (!phoneNumber.equals(""))) {
                // This runs on every serialization, so saving the list rewrites each avatar file.
                AppUtils.saveBitmapToExternal("rice_chat_" + phoneNumber, avatar);
            }

        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
            jo = null;
        }

        return jo;
    }

    public boolean hasNoPhone() {
        return phoneNumber.equals("");
    }

    /**
     * Picks 0, 1 or 2 with equal chance; the three-argument constructor calls it, while the
     * no-argument constructor leaves 0.
     */
    public void randomizeBaseHead() {
        Random rand = new Random();
        baseHead = rand.nextInt(3);
    }

    public int getBaseHeadResId() {
        // Starts at the first head, so any baseHead outside 0 to 2 falls back to it.
        int resId = R.drawable.rice_chat_base_head1;
        switch (baseHead) {
            case 0:
                resId = R.drawable.rice_chat_base_head1;
                break;
            case 1:
                resId = R.drawable.rice_chat_base_head2;
                break;
            case 2:
                resId = R.drawable.rice_chat_base_head3;
                break;
            default:
                break;
        }
        return resId;
    }
}
