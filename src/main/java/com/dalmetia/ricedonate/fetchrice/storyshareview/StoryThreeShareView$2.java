/*
 * Click listener for a StoryThreeShareView that calls share(2) on each click. Its siblings $1 and
 * $3 pass 1 instead.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryThreeShareView$2 implements View.OnClickListener {
    private StoryThreeShareView shareView;

    StoryThreeShareView$2(StoryThreeShareView storyThreeShareView) {
        this.shareView = storyThreeShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(2);
    }
}
