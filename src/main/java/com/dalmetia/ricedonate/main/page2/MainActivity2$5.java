/*
 * Click handler that starts ProgramMainPage, sets the static MainActivity2.needReload so a resumed
 * MainActivity2 reruns initViews, then finishes the owning activity.
 */
package com.dalmetia.ricedonate.main.page2;

import android.content.Intent;
import android.view.View;

class MainActivity2$5 implements View.OnClickListener {
    MainActivity2$5(MainActivity2 activity){
        this.activity = activity;
    }
    private MainActivity2 activity;
	public void onClick(View v) {
        activity.startActivity(new Intent(activity, ProgramMainPage.class));
        MainActivity2.needReload = true;
        activity.finish();
	}
}
