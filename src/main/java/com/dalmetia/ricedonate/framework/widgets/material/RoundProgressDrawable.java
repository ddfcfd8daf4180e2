/*
 * Adapts a ProgressDrawableBase into a Drawable that can be set on a view. Its constructors
 * register a callback that turns the painter's invalidations into invalidateSelf. Drawing passes
 * the current bounds to the painter, and alpha, color filter, start, stop and isRunning are
 * forwarded to it.
 */
package com.dalmetia.ricedonate.framework.widgets.material;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class RoundProgressDrawable 
extends Drawable 
implements Animatable{
		
	/**
	 * Each method ignores the drawable it is given and acts on this drawable.
	 */
	private final Callback callback = new Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    };	
	
	private ProgressDrawableBase delegate;
	
	public RoundProgressDrawable(ProgressDrawableBase delegate){
		this.delegate = delegate;
		this.delegate.setCallback(callback);
	}
	
	public RoundProgressDrawable(ProgressDrawableBase delegate, float strokeWidth, float diameter){
		this.delegate = delegate;
		// With ProgressConfig, setStrokeWidth ends by calling invalidate while the callback is
		// still unset, so it throws after the width and paint have been updated; the catch lets
		// construction go on.
		try{
			this.delegate.setStrokeWidth(strokeWidth);
		}catch(Exception e){
			// ignored
		}
		this.delegate.setWidth(diameter);
		this.delegate.setHeight(diameter);
		this.delegate.setCallback(callback);
	}
			

	@Override
    public int getIntrinsicHeight() {
        // One pixel is added before truncation, so a 58 px painter reports 59.
        return (int) (delegate.getHeight() + 1);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (delegate.getWidth() + 1);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;	// 0xfffffffd
    }

    @Override
    public void draw(Canvas canvas) {
        delegate.draw(canvas, getBounds());
    }

    @Override
    public void setAlpha(int alpha) {
        delegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        delegate.setColorFilter(cf);
    }


    @Override
    public boolean isRunning() {
        return delegate.isRunning();
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }
	
}
