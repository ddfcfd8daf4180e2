/*
 * Base for animated progress painters that are not Drawables themselves. It sizes the ring from
 * screen density and owns an endless ValueAnimator running from 0 to 1. On each frame it calls the
 * subclass's updateProgress, then asks the host to redraw through a Drawable.Callback. A subclass
 * supplies reset, updateProgress, draw, alpha and color filter. setCallback must be called before
 * start, because every frame invalidates through the callback.
 */
package com.dalmetia.ricedonate.framework.widgets.material;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class ProgressDrawableBase {
    private ValueAnimator animator;
    private Drawable.Callback callback;
    protected float width;
    protected float height;
    protected float strokeWidth;
    protected float inset;
    private long duration;

    public ProgressDrawableBase(Context context){
        initDimensions(context);
        initAnimator();
    }

    /**
     * At density 2 this gives width and height of 58 px, a 6 px stroke and a 25 px inset; each
     * cycle lasts 1200 ms.
     */
    private void initDimensions(Context context) {            
        float density  = context.getResources().getDisplayMetrics().density;
        width = 29 * density;
        height = 29 * density;
        strokeWidth = 3 * density;
        inset = 12.5F * density;
        duration = 1200L;
    }

    private void initAnimator(){
        animator = ValueAnimator.ofFloat(0, 1);
        // Infinite repeats with RESTART run 0 to 1 over and over, firing onAnimationRepeat between
        // cycles.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                updateProgress(progress);
                // Frames are redrawn only through this call, after the state has been updated.
                invalidate();
            }
        });
    }    

    public void setDuration(long duration){
        this.duration = duration;
        animator.setDuration(this.duration);           
    }

    @SuppressLint("NewApi")
	protected void addListener(Animator.AnimatorListener listener){
        animator.addListener(listener);       
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setWidth(float width){
        this.width = width;
    }

    public void setHeight(float height){
        this.height = height;
    }

    public void start() {
        // State is reset before each start. The stored duration is applied to the animator here,
        // since initAnimator does not set it.
        reset();
        setDuration(duration);
        animator.start();        
    }

    public void stop() {
        // cancel stops the animator at its current values; the state is reset on the next start.
        animator.cancel();        
    }

    protected void invalidate() {
        // Passes null as the drawable; the callback set by RoundProgressDrawable ignores that
        // argument and invalidates its own drawable.
        callback.invalidateDrawable(null);        
    }

    public void setCallback(Drawable.Callback callback) {
        this.callback = callback;        
    }


    public float getInset() {
        return inset;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
       
    public boolean isRunning() {
        return animator.isRunning();
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Reset the internal state 
     */
    public abstract void reset();

    /**
     * Update the internal state
     * @param progress the linear normalized progress of the animation [0..1]
     */
    public abstract void updateProgress(float progress);

    public abstract void setAlpha(int alpha);

    public abstract void draw(Canvas canvas, Rect bounds);

    public abstract void setColorFilter(ColorFilter colorFilter);

}
