/*
 * Click listener for a StoryFiveShareView that calls share(1) on each click, the same call
 * StoryFiveShareView$3 makes.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryFiveShareView$1 implements View.OnClickListener {
    private StoryFiveShareView shareView;

    StoryFiveShareView$1(StoryFiveShareView storyFiveShareView) {
        this.shareView = storyFiveShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
