package com.dalmetia.ricedonate.framework.widgets.dialog;

import android.view.View;

/**
 * Dismisses the medal dialog when tapped.
 */
class MedalDialog$1 implements View.OnClickListener {
    private final MedalDialog dialog;

    MedalDialog$1(MedalDialog medalDialog) {
        this.dialog = medalDialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
