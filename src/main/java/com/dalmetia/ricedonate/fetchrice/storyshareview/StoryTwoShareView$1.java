/*
 * Click listener for a StoryTwoShareView that calls share(1) on each click, as StoryTwoShareView$3
 * does.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryTwoShareView$1 implements View.OnClickListener {
    private StoryTwoShareView shareView;

    StoryTwoShareView$1(StoryTwoShareView storyTwoShareView) {
        this.shareView = storyTwoShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
