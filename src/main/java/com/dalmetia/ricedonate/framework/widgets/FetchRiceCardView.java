/*
 * Draws a bitmap taken from the view's styled drawable, cropped to the measured width with rounded
 * corners masked in. The constructor reads the drawable, onMeasure builds the masked copy and sets
 * hasBitmap, and onDraw paints it at the top-left only after that has succeeded.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dalmetia.ricedonate.R;

public class FetchRiceCardView extends View {

    private Bitmap bitmap;
    private int width = 0;
    private boolean hasBitmap = false;

    public FetchRiceCardView(Context context, AttributeSet attrs){
        super(context,attrs);
        // Reads the AsyncImageView styleable set, where index 4 is the drawable; only a
        // BitmapDrawable yields a bitmap here.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AsyncImageView);
        Drawable d = a.getDrawable(4);
        if (d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) d).getBitmap();
        }
        width = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        // Nothing is drawn until onMeasure has built the masked bitmap.
        if (hasBitmap) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        try
        {
            // The source must be at least as wide as the measured width; otherwise createBitmap
            // throws, the error is only logged, and hasBitmap keeps its old value.
            Bitmap mb = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight());
            Bitmap output = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();

            // The extra 10 pixels push the bottom edge past the bitmap, so only the top corners
            // appear rounded.
            final Rect rect = new Rect(0, 0, mb.getWidth(), mb.getHeight() + 10);
            final RectF rectF = new RectF(rect);

            float roundPx = 6;
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was painted.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(mb, rect, rect, paint);
            // Replaces the source, so a later measure pass crops from this already-rounded output.
            bitmap = output;
            hasBitmap = true;
        }
        catch(Exception e){
            Log.e("err","e:"+e);
        }
    }
}
