/*
 * Click listener that dismisses the PopupWindow it was given.
 */
package com.dalmetia.ricedonate.help;

import android.view.View;
import android.widget.PopupWindow;

class HelpPopupWindow$1
        implements View.OnClickListener {
    private final PopupWindow popup;

    HelpPopupWindow$1(PopupWindow popup) {
        this.popup = popup;
    }

    public void onClick(View paramView) {
        popup.dismiss();
    }
}
