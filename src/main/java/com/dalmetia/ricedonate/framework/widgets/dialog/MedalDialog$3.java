package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.view.View;

/**
 * Does nothing on purpose, so taps here are consumed and not passed on.
 */
class MedalDialog$3 implements View.OnClickListener {
    MedalDialog$3() {
    }

    @Override
    public void onClick(View v) {
    }
}
