/*
 * Click listener that passes its MedalBigDialog to the static MedalBigDialog.handleClick, which
 * holds the click logic.
 */
package com.dalmetia.ricedonate.im.mainpage;

import android.view.View;

class MedalBigDialog$1 implements View.OnClickListener {
    private final MedalBigDialog medalBigDialog;

    MedalBigDialog$1(MedalBigDialog medalBigDialog) {
        this.medalBigDialog = medalBigDialog;
    }

    @Override
    public void onClick(View v) {
        MedalBigDialog.handleClick(this.medalBigDialog);
    }
}
