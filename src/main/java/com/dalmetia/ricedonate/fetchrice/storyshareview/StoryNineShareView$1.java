/*
 * Click listener for a StoryNineShareView that calls share(1) on each click, as $3 and $5 also do.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryNineShareView$1 implements View.OnClickListener {
    private StoryNineShareView shareView;

    StoryNineShareView$1(StoryNineShareView storyNineShareView) {
        this.shareView = storyNineShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
