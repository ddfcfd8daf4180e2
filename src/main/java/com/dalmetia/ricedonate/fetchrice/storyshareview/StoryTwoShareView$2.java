/*
 * Click listener for a StoryTwoShareView that calls share(2) on each click; its siblings $1 and $3
 * pass 1.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryTwoShareView$2 implements View.OnClickListener {
    private StoryTwoShareView shareView;

    StoryTwoShareView$2(StoryTwoShareView storyTwoShareView) {
        this.shareView = storyTwoShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(2);
    }
}
