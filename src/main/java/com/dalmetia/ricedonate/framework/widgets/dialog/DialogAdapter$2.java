/*
 * Dialog button listener that shows the adapter's toastText as a toast, passing true for the long
 * form only when toastDuration equals 1.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.content.DialogInterface;

import com.dalmetia.ricedonate.util.ToastUtil;

class DialogAdapter$2 implements DialogInterface.OnClickListener {
    private final DialogAdapter 适配器;

    DialogAdapter$2(DialogAdapter dialogAdapter) {
        this.适配器 = dialogAdapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any toastDuration other than 1, including 0 or a negative value, gives false.
        boolean longDuration;
        if (this.适配器.toastDuration == 1) {
            longDuration = true;
        } else {
            longDuration = false;
        }
        ToastUtil.showToast(this.适配器.context, this.适配器.toastText, longDuration);
    }
}
