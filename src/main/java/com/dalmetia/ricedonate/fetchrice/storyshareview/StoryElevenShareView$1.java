/*
 * Click listener that keeps its StoryElevenShareView and, on each click, calls that view's share
 * method with 1.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryElevenShareView$1 implements View.OnClickListener {
    private StoryElevenShareView shareView;

    StoryElevenShareView$1(StoryElevenShareView storyElevenShareView) {
        this.shareView = storyElevenShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
