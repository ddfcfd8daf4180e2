/*
 * Click listener that dismisses its FetchriceConsDayDialog2; the dialog puts it on the layout
 * root, so a tap there closes the dialog.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import android.view.View;

class FetchriceConsDayDialog2$2 implements View.OnClickListener {
    private final FetchriceConsDayDialog2 dialog;

    FetchriceConsDayDialog2$2(FetchriceConsDayDialog2 fetchriceConsDayDialog2) {
        this.dialog = fetchriceConsDayDialog2;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
