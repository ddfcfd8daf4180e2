/*
 * Draws and animates a Material-style spinning arc, driven by the base class's repeating 0-to-1
 * animator. On each frame, updateProgress advances the arc's start and end trims and the
 * whole-ring rotation, and draw paints the arc at those angles. A repeat listener carries the
 * trims over into the next cycle. The ring's size comes from the base class's dimensions through
 * computeArcInset, and its color from a one-entry color array.
 */
package com.dalmetia.ricedonate.framework.widgets.material;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.Interpolator;

import com.dalmetia.ricedonate.R;

public class ProgressConfig extends ProgressDrawableBase {

    private final Paint paint = new Paint(); 
    private final RectF arcBounds = new RectF();
    /**
     * startTrim and endTrim are angles in degrees; draw starts the arc at startTrim and sweeps it
     * by sweepAngle.
     */
    private float startTrim;
    private float endTrim;
    private float rotationStart;
    private float sweepAngle;
    private float groupRotation;
    private int[] colors;
    private int colorIndex;
    private int currentColor;

    private float storedStartTrim;
    private float storedEndTrim;
    private float storedRotation;

    /**
     * Counts completed cycles modulo 5; each count gives its cycle a fixed rotation offset.
     */
    private float rotationCount;
    private float arcInset;
    
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    private static int[] defaultColors;

    // OnAnimatorListener
    private final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationRepeat(Animator animation) {
            super.onAnimationRepeat(animation);
            // Saves the trims reached at the end of a cycle as the base that the next cycle's
            // updateProgress adds to, then bumps the cycle count, so 4 wraps to 0.
            storeTrimState();
            startTrim = endTrim;
            rotationCount = (rotationCount + 1) % 5;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            // A fresh start begins with zero rotation offset.
            rotationCount = 0;
        }

    };

    public ProgressConfig(Context context){
        super(context);
        // The default color array is made once, from the first context, and is shared by every
        // instance.
        if (defaultColors == null) {
            defaultColors = new int[]{context.getResources().getColor(R.color.orange1)};
        }
        initColors();
        initPaint();
        addListener(animatorListener); 
    }
    
    /**
     * Runs only from the constructor, so later setWidth or setHeight calls do not change it. At
     * density 2 the base gives a 58 px square and a 25 px inset, so arcInset = 29 - 25 = 4 px from
     * each edge.
     */
    private void computeArcInset(int widthWithPadding, int heightWithPadding) {
    	float minDimen = Math.min(widthWithPadding, heightWithPadding);
    	if (getInset() <= 0 || minDimen < 0) {
    		// fit the whole ring, ignoring padding
    		arcInset = (float) Math.ceil(getStrokeWidth()/2);
    	} else {
        	arcInset = minDimen / 2 - getInset();
    	}
    }
    
    private void initColors(){
    	// colors refers to the shared static array itself, not a copy, so setColor changes the
    	// color for all instances.
    	colors = defaultColors;
        setColorIndex(0);
        computeArcInset((int) getWidth(), (int) getHeight());
    }

    private void initPaint(){
        paint.setAntiAlias(true);
        paint.setStrokeWidth(getStrokeWidth());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void storeTrimState(){
        storedEndTrim = endTrim;
        storedStartTrim = startTrim;
        storedRotation = rotationStart;
    }


    private void resetState() {
        storedEndTrim = 0;
        storedStartTrim = 0;
        storedRotation = 0;

        endTrim = 0;
        startTrim = 0;
        rotationStart = 0;
        // A small nonzero sweep gives draw an arc before the first frame pulls the trims apart.
        sweepAngle = 0.1f;
    }

    @Override
    public void reset() {
       resetState();
    }
    
    @Override
    public void updateProgress(float progress) {
        // In the first half of a cycle the start trim moves up to 288 degrees past its stored
        // base, reaching it at progress 0.5. In the second half the end trim does the same,
        // reaching it at progress 1.
        if(progress <= 0.5f){
            startTrim = storedStartTrim + (288f * interpolator.getInterpolation(progress / 0.5f));
        }
        if(progress > 0.5f){
            endTrim = storedEndTrim + (288f * interpolator.getInterpolation((progress - 0.5f) / 0.5f));
        }
        // Near-equal trims keep the previous sweep instead of producing a zero-length arc.
        if(Math.abs(endTrim - startTrim) > 0.1f){
            sweepAngle = endTrim - startTrim;
        }
               
        // Each cycle adds 216 degrees, plus an offset of 216 degrees per completed cycle. At the
        // end of count 4 the rotation is 216 + 864 = 1080, three full turns, so wrapping back to 0
        // lines up exactly.
        groupRotation = (216f * progress) + (1080f * (rotationCount / 5));
        rotationStart = storedRotation + (90f * progress);
    }

    @Override
    public void setAlpha(int alpha){
        paint.setAlpha(alpha);
        invalidate();
    }
    
    @Override
    public void draw(Canvas canvas, Rect bounds){
        int restoreCount = canvas.save();
        // Rotates the canvas about the centre of the bounds for the whole-ring spin; restoring to
        // the saved count afterwards keeps the rotation from affecting other drawing.
        canvas.rotate(groupRotation, bounds.exactCenterX(), bounds.exactCenterY());
        // Reuses one RectF across frames instead of allocating a new one per draw.
        final RectF arcBounds = this.arcBounds;
        arcBounds.set(bounds);
		arcBounds.inset(arcInset, arcInset);
        paint.setColor(currentColor);
        // useCenter false draws only the stroked arc, with no wedge to the centre.
        canvas.drawArc(arcBounds, startTrim, sweepAngle, false, paint);
        canvas.restoreToCount(restoreCount);
    }

    @Override
    public void setColorFilter(ColorFilter cf){
        paint.setColorFilter(cf);
        invalidate();
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
         super.setStrokeWidth(strokeWidth);
         paint.setStrokeWidth(strokeWidth);
         invalidate();
    }
    
    public void setColor(@NonNull int color){
    	colors[0] = color;
    	setColorIndex(0);
    }
    
    public void setColorIndex(int index){
        colorIndex = index;
        // The index must lie within colors, which has one entry.
        currentColor = colors[colorIndex];
    }
   
}
