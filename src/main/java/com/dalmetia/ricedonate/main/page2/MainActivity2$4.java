/*
 * Click handler holding its owning MainActivity2 and, on any click, starting RegisterActivity from
 * it without finishing the owning activity.
 */
package com.dalmetia.ricedonate.main.page2;

import android.content.Intent;
import android.view.View;

import com.dalmetia.ricedonate.framework.account.login.RegisterActivity;

class MainActivity2$4 implements View.OnClickListener {
    MainActivity2$4(MainActivity2 activity){
        this.activity = activity;
    }
    private MainActivity2 activity;
	public void onClick(View v) {
        activity.startActivity(new Intent(activity, RegisterActivity.class));
	}
}
