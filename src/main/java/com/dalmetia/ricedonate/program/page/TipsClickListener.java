package com.dalmetia.ricedonate.program.page;

import android.view.View;

/**
 * Swallows clicks on the tip content.
 */
class TipsClickListener implements View.OnClickListener {
    // Consumes the click without any action.
    @Override
    public void onClick(View view) {
    }

}
