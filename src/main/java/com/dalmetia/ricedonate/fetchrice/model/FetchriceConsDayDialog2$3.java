/*
 * No-op click listener that the dialog uses to consume taps on its body.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import android.view.View;

class FetchriceConsDayDialog2$3 implements View.OnClickListener {
    FetchriceConsDayDialog2$3() {
    }

    @Override
    public void onClick(View v) {
    }
}
