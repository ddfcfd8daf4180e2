/*
 * Click listener for a StoryTenShareView that calls share(1) on each click, as StoryTenShareView$3
 * does.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryTenShareView$1 implements View.OnClickListener {
    private StoryTenShareView shareView;

    StoryTenShareView$1(StoryTenShareView storyTenShareView) {
        this.shareView = storyTenShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
