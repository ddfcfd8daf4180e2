/*
 * Click listener for a StoryTenShareView that calls share(2) on each click; its siblings $1 and $3
 * pass 1.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryTenShareView$2 implements View.OnClickListener {
    private StoryTenShareView shareView;

    StoryTenShareView$2(StoryTenShareView storyTenShareView) {
        this.shareView = storyTenShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(2);
    }
}
