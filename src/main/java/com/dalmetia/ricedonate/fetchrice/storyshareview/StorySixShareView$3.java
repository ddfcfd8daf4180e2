/*
 * Click listener for a StorySixShareView that calls share(1) on each click, as StorySixShareView$1
 * does.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StorySixShareView$3 implements View.OnClickListener {
    private StorySixShareView shareView;

    StorySixShareView$3(StorySixShareView storySixShareView) {
        this.shareView = storySixShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
