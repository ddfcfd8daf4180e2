/*
 * Click listener for a banner item that posts the clicked Program to the holder's handler as a
 * message instead of acting on it directly.
 */
package com.dalmetia.ricedonate.main.page;

import android.view.View;
import com.dalmetia.ricedonate.program.model.Program;

class BannerView2$1 implements View.OnClickListener {
    private BannerViewHolder bannerView;
    private final Program program;

    BannerView2$1(BannerViewHolder bannerViewHolder, Program program) {
        this.bannerView = bannerViewHolder;
        this.program = program;
    }

    @Override
    public void onClick(View view) {
        // Message code 12 with both integer arguments zero; the Program travels as the message
        // object.
        this.bannerView.handler.obtainMessage(12, 0, 0, program).sendToTarget();
    }
}
