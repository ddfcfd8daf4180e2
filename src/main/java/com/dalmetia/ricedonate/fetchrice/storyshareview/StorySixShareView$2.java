/*
 * Click listener for a StorySixShareView that calls share(2) on each click; its siblings $1 and $3
 * pass 1.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StorySixShareView$2 implements View.OnClickListener {
    private StorySixShareView shareView;

    StorySixShareView$2(StorySixShareView storySixShareView) {
        this.shareView = storySixShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(2);
    }
}
