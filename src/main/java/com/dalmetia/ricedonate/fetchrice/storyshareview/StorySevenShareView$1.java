/*
 * Click listener that keeps its StorySevenShareView and, on each click, calls that view's share
 * method with 1.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StorySevenShareView$1 implements View.OnClickListener {
    private StorySevenShareView shareView;

    StorySevenShareView$1(StorySevenShareView storySevenShareView) {
        this.shareView = storySevenShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
