/*
 * Click listener for a StoryNineShareView that calls share(2) on each click, the same call
 * StoryNineShareView$2 makes.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryNineShareView$4 implements View.OnClickListener {
    private StoryNineShareView shareView;

    StoryNineShareView$4(StoryNineShareView storyNineShareView) {
        this.shareView = storyNineShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(2);
    }
}
