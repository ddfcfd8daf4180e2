/*
 * A click listener that dismisses the dialog it was built with; the first-use dialog attaches it
 * to its confirm view.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.view.View;

class RiceMoveMapsActivity$MoveMapFirstDialog$1 implements View.OnClickListener {
    private RiceMoveMapsActivity.MoveMapFirstDialog dialog;

    RiceMoveMapsActivity$MoveMapFirstDialog$1(RiceMoveMapsActivity.MoveMapFirstDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
