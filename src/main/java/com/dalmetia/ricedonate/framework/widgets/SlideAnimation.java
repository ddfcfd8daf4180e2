/*
 * Animates a view's layout height from a start value to a target value over a set duration,
 * writing the new height into the view's layout params on each frame.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideAnimation extends Animation {

    private final int targetHeight;
    private final View targetView;
    private final int startHeight;
    private final int deltaHeight;

    public SlideAnimation(View view, int startHeight, int targetHeight, int duration) {
        this.targetView = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
        deltaHeight = targetHeight - startHeight;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The height changes linearly with interpolated time and is truncated: from 100 to 300 at
        // time 0.5 gives 100 + 200 * 0.5 = 200. A target below the start shrinks the view.
        int newHeight = (int) (startHeight + deltaHeight * interpolatedTime);
        targetView.getLayoutParams().height = newHeight;
        // Changing the params alone does not redo layout, so this request is needed for the new
        // height to show. getLayoutParams must not return null.
        targetView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
