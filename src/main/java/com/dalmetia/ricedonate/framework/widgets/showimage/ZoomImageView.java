/*
 * Draws a bitmap through a Matrix and lets the user pan it with one finger and pinch-zoom it with
 * two, between one and four times its fit scale. Move events only update mode, deltas and scale,
 * then invalidate. onDraw picks a draw path by mode, applies the change and stores the resulting
 * offsets and drawn size for later events. After a zoom or pan draw it tells the ScrollListener
 * whether an outer container may scroll. Short taps trigger a click, and still presses over 500 ms
 * trigger a long click.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalmetia.ricedonate.util.DebugLog;

public class ZoomImageView extends View {

    private Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private float scale;
    /**
     * Fit scale from the last fit-screen draw, which is the zoom floor.
     */
    private float minScale;
    private float offsetX;
    private float offsetY;
    private double lastSpan;
    private float midX;
    private float midY;
    /**
     * Ratio of the latest pinch span to the previous one, e.g. 1.1 when the fingers spread from
     * 200 to 220 px.
     */
    private float scaleDelta;
    /**
     * Pan distance accumulated since the last draw; drawScrolled applies it and clears it.
     */
    private float deltaX;
    private float deltaY;
    /**
     * Drawn size of the bitmap in view pixels, not its pixel size.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * -1 marks no previous point, so the first move of a drag adds no jump.
     */
    private float lastX = -1;
    private float lastY = -1;
    private int viewWidth;
    private int viewHeight;
    private ScrollListener scrollListener;
    private boolean fullScreen = true;
    private float downX;
    private float downY;
    private long downTime = 0;
    /**
     * The mode picks the draw path in onDraw; touch handling sets it and a new bitmap returns it to 1.
     */
    private int mode = 1;   //drag:4, zoom:2 or zoom out:3, fit screen:1
 

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    

    private double spacing(MotionEvent event) {
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x*x + y*y);
    }
     
    private void drawZoomed(Canvas canvas){
        matrix.reset();
        
        matrix.postScale(scale, scale);
        float currentWidth = scale * bitmap.getWidth();
        float currentHeight = scale * bitmap.getHeight();
        
        if(currentWidth <= viewWidth){
            setScrollble(true);
        } else {
            setScrollble(false);
        }
        
        float x, y;
        // imageWidth still holds the width recorded by an earlier draw and is only updated at the
        // end of this method, so the test uses the size before this step.
        if(imageWidth < viewWidth){
            x = (viewWidth - currentWidth) / 2;
        } else {
            // Scaling about the pinch midpoint keeps the point under the fingers fixed. With
            // offsetX -100, midX 500 and scaleDelta 1.2, x is -120 - 100 = -220. The screen point
            // 600 px from the old left edge then lands at -220 + 720 = 500 again.
            x = scaleDelta * offsetX + (1 - scaleDelta) * midX;
            // The clamp keeps the left edge at or left of the view's left and the right edge at or
            // right of the view's right.
            if(x > 0){
                x = 0;
            } else if(viewWidth - x > currentWidth){
                x = viewWidth - currentWidth;
            }
        }
        if(imageHeight < viewHeight){
            y = (viewHeight - currentHeight) / 2;
        } else {
            y = scaleDelta * offsetY + (1 - scaleDelta) * midY;
            if(y > 0){
                y = 0;
            } else if(viewHeight - y > currentHeight){
                y = viewHeight - currentHeight;
            }
        }
        matrix.postTranslate(x, y);
        offsetX = x;
        offsetY = y;
        imageWidth = currentWidth;
        imageHeight = currentHeight;
        canvas.drawBitmap(bitmap, matrix, null);
    }
    
    private void drawScrolled(Canvas canvas){
        matrix.reset();
        float x = offsetX + deltaX;
        float y = offsetY + deltaY;
        matrix.postScale(scale, scale);
        matrix.postTranslate(x, y);
        offsetX = x;
        offsetY = y;
        deltaX = 0;
        deltaY = 0;
        // Within 10 px of either horizontal edge the outer container may scroll. With viewWidth
        // 1080 and imageWidth 2000, x of -5 or -915 counts, but x of -500 does not.
        if(x > -10 || x + imageWidth < viewWidth + 10){
            setScrollble(true);
        } else {
            setScrollble(false);
        }
        canvas.drawBitmap(bitmap, matrix, null);
    }
    
    private void updateMidPoint(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        midX = (x0 + x1) / 2;
        midY = (y0 + y1) / 2;
    }
    
    /**
     * Fills the view width when fullScreen is set, or else draws at scale 1, and centres any axis
     * left smaller than the view; the scale also becomes minScale. A 1000x1000 bitmap in a
     * 1080x1920 view gets scale 1.08 and a vertical offset of (1920 - 1080) / 2 = 420.
     */
    private void drawFitScreen(Canvas canvas){
        if (bitmap != null) {
            matrix.reset();
            int dx = bitmap.getWidth();
            int dy = bitmap.getHeight();

            float scale = 1f;
            if(fullScreen){
                scale = viewWidth / (dx * 1f);
            }
            matrix.postScale(scale, scale);
            if ((dy * scale) < viewHeight) {
                float offset = (viewHeight - (dy * scale)) / 2;
                matrix.postTranslate(0, offset);
                offsetY = offset;
            }
            
            if(dx * scale < viewWidth){
                float offset = (viewWidth - (dx * scale)) / 2;
                matrix.postTranslate(offset, 0);
                offsetX = offset;
            }
            minScale = scale;
            this.scale = scale;
            imageWidth = scale*dx;
            imageHeight = scale*dy;
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }
    
    private void setScrollble(boolean scrollble){
        if(scrollListener != null){
            scrollListener.onScrollableChanged(scrollble);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            switch(mode){
            case 1: 
                drawFitScreen(canvas);
                break;
            case 2: //zoom
            case 3: //zoom out
                drawZoomed(canvas);
                break;
            case 4: //scroll
                drawScrolled(canvas);
                break;
            default:
                canvas.drawBitmap(bitmap, matrix, null);
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed){
            // The view size is recached only when layout changes; drawing and the pan bounds rely
            // on it.
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }
    
    @SuppressLint("NewApi") @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downTime = System.currentTimeMillis();
            downX = event.getX();
            downY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
           
            if(event.getPointerCount() == 1){
                float x = event.getX();
                float y = event.getY();
                if(lastX == -1 && lastY == -1){
                    lastX = x;
                    lastY = y;
                }
                mode = 4;
                deltaX += x - lastX;
                deltaY += y - lastY;
                
               // If scrolled out of the boundary. Then stop.
                if(offsetX + deltaX > 0){
                    deltaX = 0;
                } else if(viewWidth - (offsetX + deltaX) > imageWidth){
                    deltaX = 0;
                }
                
                if(offsetY + deltaY > 0){
                    deltaY = 0;
                } else if(viewHeight - (offsetY + deltaY) > imageHeight){
                    deltaY = 0;
                }
                invalidate();
                lastX = x;
                lastY = y;
                
            } else if(event.getPointerCount() == 2){
                
                updateMidPoint(event);
                double span = spacing(event);
                if(span > lastSpan){
                    mode = 2;
                } else {
                    mode = 3;
                }
                // Scaling applies only while there is room in the pinch direction, then clamps:
                // with minScale 0.5, scale 1.9 and ratio 1.1 gives 2.09, which is cut to 2.0.
                if((mode == 2 && scale < 4 * minScale) || (mode == 3 && scale > minScale)){
                    scaleDelta = (float) (span/lastSpan);
                    scale *= scaleDelta;
                    if(scale > 4 * minScale){
                        scale = 4 * minScale;
                    } else if(scale < minScale){
                        scale = minScale;
                    }
                    invalidate();
                    lastSpan = span;
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if(event.getPointerCount() == 2 ){
                // The span at the moment the second finger lands is the base for the first pinch
                // ratio.
                lastSpan = spacing(event);
            }
            break;
        case MotionEvent.ACTION_UP:
            lastX = -1;
            lastY = -1;
            float x2 = event.getX();
            float y2 = event.getY();
            double d = Math.sqrt((x2 - downX) * (x2 - downX) + (y2 - downY) * (y2 - downY));
            // Movement under 10 px counts as a tap: more than 500 ms since ACTION_DOWN is a long
            // click, otherwise a click.
            if(d < 10){
                if(System.currentTimeMillis() - downTime > 500){
                    performLongClick();
                } else {
                    callOnClick();    
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Lifting one of two fingers resets lastX so the remaining finger's drag starts fresh.
            if(event.getPointerCount() == 2 ){
               lastX = -1;
               lastY = -1;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            lastX = -1;
            lastY = -1;
            break;
        default:
            break;
        }
        return true;
    }
    
    public void setImageBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
        // Returning to mode 1 makes the next draw refit the new bitmap and reset minScale.
        mode = 1;
        offsetX = 0;
        offsetY = 0;
        invalidate();
    }
    
    public void setIsFullScreen(boolean fullScreen){
        this.fullScreen = fullScreen;
    }
    
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
