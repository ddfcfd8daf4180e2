/*
 * Dismisses the clicked dialog, then finishes the activity held by its FeedbackSentCallback.
 */
package com.dalmetia.ricedonate.feedback2;

import android.content.DialogInterface;

class FinishOnDismissListener implements DialogInterface.OnClickListener {
    private FeedbackSentCallback owner;
    
    FinishOnDismissListener(FeedbackSentCallback owner) {
        this.owner = owner;
    }
    
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.dismiss();
        this.owner.activity.finish();
    }
}
