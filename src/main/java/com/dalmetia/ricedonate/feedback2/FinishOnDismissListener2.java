/*
 * Dismisses the clicked dialog, then finishes the activity held by its ImageFeedbackSentCallback.
 */
package com.dalmetia.ricedonate.feedback2;

import android.content.DialogInterface;

class FinishOnDismissListener2 implements DialogInterface.OnClickListener {
    private ImageFeedbackSentCallback owner;
    
    FinishOnDismissListener2(ImageFeedbackSentCallback owner) {
        this.owner = owner;
    }
    
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.dismiss();
        this.owner.activity.finish();
    }
}
