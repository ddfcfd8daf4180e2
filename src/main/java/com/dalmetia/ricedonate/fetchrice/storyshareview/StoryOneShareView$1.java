/*
 * Click listener that keeps its StoryOneShareView and calls that view's share method with 1 on
 * each click.
 */
package com.dalmetia.ricedonate.fetchrice.storyshareview;

import android.view.View;

class StoryOneShareView$1 implements View.OnClickListener {
    private StoryOneShareView shareView;

    StoryOneShareView$1(StoryOneShareView storyOneShareView) {
        this.shareView = storyOneShareView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.shareView.share(1);
    }
}
