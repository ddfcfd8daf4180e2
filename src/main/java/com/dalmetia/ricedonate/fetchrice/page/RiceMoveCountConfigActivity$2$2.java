/*
 * Dismiss action for the second-switch dialog: it puts the activity's second checkbox back to
 * checked.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.DialogInterface;

class RiceMoveCountConfigActivity$2$2 implements DialogInterface.OnClickListener {

    private SecondSwitchListener listener;

    RiceMoveCountConfigActivity$2$2(SecondSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // setChecked(true) may run the checkbox's change listener again.
        listener.activity.secondSwitch.setChecked(true);
    }
}
