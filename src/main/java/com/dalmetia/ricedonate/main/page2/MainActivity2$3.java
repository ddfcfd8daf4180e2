/*
 * Click handler holding its owning MainActivity2 and, on any click, starting LoginActivity from it
 * without finishing the owning activity.
 */
package com.dalmetia.ricedonate.main.page2;

import android.content.Intent;
import android.view.View;

import com.dalmetia.ricedonate.framework.account.login.LoginActivity;

class MainActivity2$3 implements View.OnClickListener {
    MainActivity2$3(MainActivity2 activity){
        this.activity = activity;
    }
    private MainActivity2 activity;
	public void onClick(View v) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
	}
}
