/*
 * Click listener for a StoryFiveShareView that calls share(2) on each click. Its siblings $1 and
 * $3 pass 1 instead.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryFiveShareView$2 implements View.OnClickListener {
    private StoryFiveShareView shareView;

    StoryFiveShareView$2(StoryFiveShareView storyFiveShareView) {
        this.shareView = storyFiveShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(2);
    }
}
