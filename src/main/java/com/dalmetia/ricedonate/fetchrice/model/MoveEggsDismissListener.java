package com.dalmetia.ricedonate.fetchrice.model;

import android.view.View;

/**
 * Closes the given MoveEggsDialog when the attached view is clicked.
 */
class MoveEggsDismissListener implements View.OnClickListener {

    private MoveEggsDialog dialog;

    MoveEggsDismissListener(MoveEggsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
