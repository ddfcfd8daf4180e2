/*
 * Click listener for a StoryTwoShareView that calls share(1) on each click, as StoryTwoShareView$1
 * does.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryTwoShareView$3 implements View.OnClickListener {
    private StoryTwoShareView shareView;

    StoryTwoShareView$3(StoryTwoShareView storyTwoShareView) {
        this.shareView = storyTwoShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
