/*
 * Subclass of AsyncImageView whose processBitmap centre-crops the loaded bitmap to the view's
 * measured aspect ratio and scales it to the measured height. When cornerRadius is set, it also
 * masks rounded corners onto it. AsyncImageView caches and shows the result, so that result
 * depends on onMeasure having run before the load completes. Each step recycles the bitmap it
 * replaces, including the one passed in.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RoundImageView extends AsyncImageView {
	
	public RoundImageView(Context context){
		this(context, null);
	}
	
	public RoundImageView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected final Bitmap processBitmap(Bitmap bitmap) {
		// crop the centre part that matches the view's aspect ratio
		{
			// Cross-multiplying avoids division; e.g. for a 200x100 view and a 400x400 bitmap,
			// 40000 is less than 80000, so the else branch keeps full width and a 200-pixel-high
			// middle band.
			if (measuredHeight * bitmap.getWidth() != measuredWidth * bitmap.getHeight()) {
				// The bitmap is relatively wider than the view, so keep full height and a centred
				// column of matching width.
				if(measuredHeight * bitmap.getWidth() > measuredWidth * bitmap.getHeight()) {
					int middleLen = bitmap.getHeight() * measuredWidth / measuredHeight;
					Bitmap b2 = Bitmap.createBitmap(bitmap, 
							(bitmap.getWidth() - middleLen) / 2,
							0, middleLen, bitmap.getHeight());
					bitmap.recycle();
					bitmap = b2;
				} else {
					int middleLen = bitmap.getWidth() * measuredHeight / measuredWidth;
					Bitmap b2 = Bitmap.createBitmap(bitmap,
							0, 
							(bitmap.getHeight() - middleLen) / 2,
							bitmap.getWidth(),
							middleLen);
					bitmap.recycle();
					bitmap = b2;
				}
			}
		}
		
		// scale to the view's height, then round the corners
		{
			float scaleY = (float)measuredHeight / bitmap.getHeight();
			// Scale factors below 0.1 are skipped and the bitmap keeps its size; a measured height
			// of 0 gives a factor of 0 and is skipped too.
			if(!(scaleY < 0.1)) {
				Matrix matrix = new Matrix();
				matrix.postScale(scaleY, scaleY);
				Bitmap bmp2 = Bitmap.createBitmap(bitmap, 0, 0, 
						bitmap.getWidth(), bitmap.getHeight(),
						matrix, true);
				// createBitmap can return the same instance when nothing changes, and recycling it
				// would destroy the result.
				if (bmp2 != bitmap) {
					bitmap.recycle();
				}
				bitmap = bmp2;
			}
			
			if(cornerRadius != 0) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				final int roundPx = cornerRadius;
				final int sub_right = roundRight?roundPx:0;
				final int sub_left = roundLeft?roundPx:0;
				final int sub_top = roundTop?roundPx:0;
				final int sub_bottom = roundBottom?roundPx:0;
				Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				Paint paint = new Paint();
				// a side whose flag is set reaches past the bitmap, so its corners stay square
				final Rect rect = new Rect(0 - sub_left, 0 - sub_top, w + sub_right, h + sub_bottom);
				final RectF rectF = new RectF(rect);
				paint.setAntiAlias(true);
				// Clears to transparent, so the area outside the rounded rectangle stays
				// see-through after SRC_IN.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xFF424242);
				
				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, 0, 0, paint);
				// The input to this step is recycled too, including the caller's bitmap when no
				// earlier step replaced it.
				bitmap.recycle();
				bitmap = output;
			}
		}
		return bitmap;
	}
	
	/**
	 * Processes and shows the given bitmap without storing it in the inherited bitmap field or in
	 * the cache; the argument is recycled if processing replaces it.
	 */
	public void setBitmap(Bitmap bitmap) {
		bitmap = processBitmap(bitmap);
		imageView.setImageBitmap(bitmap);
	}
}
