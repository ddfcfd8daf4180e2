/*
 * Click listener for an exhibition item that reports the item's position to the holder's handler
 * as message 100003.
 */
package com.dalmetia.ricedonate.program.page.exhibition;

import android.os.Message;
import android.view.View;

class ExhibitionAdapter$1 implements View.OnClickListener {
    private ExhibitionHolder adapter;
    private final int position;

    ExhibitionAdapter$1(ExhibitionHolder exhibitionHolder, int i) {
        this.adapter = exhibitionHolder;
        this.position = i;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while no handler is set, which avoids a null dereference.
        if (this.adapter.handler != null) {
            Message obtainMessage = this.adapter.handler.obtainMessage(100003);
            // The position fixed when the listener was built goes in arg1, where the receiving
            // handler reads it.
            obtainMessage.arg1 = this.position;
            obtainMessage.sendToTarget();
        }
    }
}
