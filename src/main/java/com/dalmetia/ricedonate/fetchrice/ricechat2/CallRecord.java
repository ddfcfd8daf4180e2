/*
 * Holds the details of the latest outgoing call and places that call through the system dialer.
 * The fields are filled before startActivity, so the record stays set even if starting the call
 * throws.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class CallRecord {

    public int index = -1;
    public String name;
    public String phoneNumber;
    public long callTime;

    public void dial(int idx, String name, String number, Context context) {
        this.index = idx;
        this.name = name;
        this.phoneNumber = number;
        this.callTime = System.currentTimeMillis();

        String uri = "tel:" + number.trim();
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    public boolean isValid() {
        // Resetting the index alone, as clear does, makes this return false.
        return (index != -1) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(phoneNumber) && (callTime != 0);
    }

    public void clear() {
        index = -1;
    }
}
