/*
 * Confirm action for the second-switch dialog: it stores the checkbox state captured at creation
 * in UserConfig and then starts StepService through the listener's activity.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.DialogInterface;

import com.dalmetia.ricedonate.config.UserConfig;

class RiceMoveCountConfigActivity$2$1 implements DialogInterface.OnClickListener {

    private SecondSwitchListener listener;
    private final boolean isChecked;

    RiceMoveCountConfigActivity$2$1(SecondSwitchListener listener, boolean isChecked) {
        this.listener = listener;
        this.isChecked = isChecked;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        UserConfig.setSecondSwitchOn(isChecked);
        RiceMoveCountConfigActivity.startStepService(listener.activity);
    }
}
