/*
 * Hides the given hint view on click and makes the root view non-clickable, so the root stops
 * catching clicks once the hint is gone.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.view.View;
import android.widget.LinearLayout;

//提示点击监听器
class MoveHintClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        hintView.setVisibility(View.GONE);
        
        rootView.setClickable(false);
    }

    LinearLayout hintView;
    View rootView;
    
    MoveHintClickListener(LinearLayout hintView, View rootView) {
        this.hintView = hintView;
        this.rootView = rootView;
    }
}
