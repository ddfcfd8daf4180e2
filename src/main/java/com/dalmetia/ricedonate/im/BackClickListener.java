/*
 * Closes the UserInfoActivity it was built with and plays the same slide transition that the
 * activity's own onBackPressed uses.
 */
package com.dalmetia.ricedonate.im;

import android.view.View;

import com.dalmetia.ricedonate.R;

class BackClickListener implements View.OnClickListener {
    private UserInfoActivity activity = null;
    BackClickListener(UserInfoActivity act) {
        activity = act;
    }
    @Override
    public void onClick(View v) {
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
