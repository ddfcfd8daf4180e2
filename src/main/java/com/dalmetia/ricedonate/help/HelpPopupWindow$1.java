package com.dalmetia.ricedonate.help;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Click handler that dismisses the popup.
 */
class HelpPopupWindow$1
        implements View.OnClickListener {
    public void onClick(View paramView) {
        ((PopupWindow) null).dismiss();
    }
}
