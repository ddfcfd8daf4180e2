/*
 * Click listener for a StoryFourShareView that calls share(2) on each click. Its siblings $1 and
 * $3 pass 1 instead.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryFourShareView$2 implements View.OnClickListener {
    private StoryFourShareView shareView;

    StoryFourShareView$2(StoryFourShareView storyFourShareView) {
        this.shareView = storyFourShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(2);
    }
}
