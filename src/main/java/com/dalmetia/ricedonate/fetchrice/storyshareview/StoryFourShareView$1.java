/*
 * Click listener for a StoryFourShareView that calls share(1) on each click, the same call
 * StoryFourShareView$3 makes.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryFourShareView$1 implements View.OnClickListener {
    private StoryFourShareView shareView;

    StoryFourShareView$1(StoryFourShareView storyFourShareView) {
        this.shareView = storyFourShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
