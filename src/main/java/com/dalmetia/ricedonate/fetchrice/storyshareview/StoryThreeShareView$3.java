/*
 * Click listener for a StoryThreeShareView that calls share(1) on each click, the same call
 * StoryThreeShareView$1 makes.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryThreeShareView$3 implements View.OnClickListener {
    private StoryThreeShareView shareView;

    StoryThreeShareView$3(StoryThreeShareView storyThreeShareView) {
        this.shareView = storyThreeShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
