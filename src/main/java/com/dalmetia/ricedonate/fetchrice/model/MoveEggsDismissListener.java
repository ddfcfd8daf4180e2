package com.dalmetia.ricedonate.fetchrice.model;

import android.view.View;

/**
 * Closes the given EggsDialog when the attached view is clicked.
 */
class MoveEggsDismissListener implements View.OnClickListener {

    private EggsDialog dialog;

    MoveEggsDismissListener(EggsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
