/*
 * Turns bitmaps into circular avatars. The square crop and circle mask in cropToCircle run both
 * when the AsyncImageView parent passes a loaded bitmap to processBitmap and when a caller pushes
 * one directly through setBitmap. The three constructors chain down to the parent's three-argument
 * form, so every inflation path ends in the same setup.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

public class SelfPhotoImageView extends AsyncImageView {
	
	public SelfPhotoImageView(Context context) {
		this(context, null);
	}

	public SelfPhotoImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelfPhotoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Takes a square of the shorter side from the bitmap and masks it to a circle.
	private static Bitmap cropToCircle(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
				
		int minSide;
		float left;
		float right;
		float top;
		float bottom;	
		
		// Portrait or square images keep the top square rather than a centred one: a 100x150
		// bitmap takes rows 0 to 100, so its bottom 50 rows are dropped.
		if (width <= height) {
			minSide = width;
			
			left = 0f;
			right = width;
			top = 0f;
			bottom = width;	
		} else {
			minSide = height;
			
			// Landscape images are centred horizontally: 200x100 gives left = 50 and right = 150.
			// The integer division drops half a pixel when the difference is odd.
			left = (width - height) / 2;
			right = width  - left;
			top = 0f;
			bottom = height;	
		}		
		
		// Output is always a square of the shorter side, with an alpha channel so the area outside
		// the circle can be transparent.
		Bitmap output = Bitmap.createBitmap(minSide, minSide, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dest = new Rect(0, 0, (int) minSide, (int) minSide);
		final RectF destRect = new RectF(dest);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// A corner radius of half the side turns the rounded rect into a full circle, which
		// becomes the opaque mask for the next draw.
		canvas.drawRoundRect(destRect, minSide / 2, minSide / 2, paint);

		// SRC_IN keeps the bitmap's pixels only where the circle already has alpha, so the corners
		// stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dest, paint);
		return output;
	}

	@Override
	protected final Bitmap processBitmap(Bitmap bitmap) {
		return cropToCircle(bitmap);
	}
	
	@Override
	public Bitmap getmBitmap() {
		return bitmap != null ? bitmap : null;
	}
	
	public void setBitmap(Bitmap bitmap){
		imageView.setImageBitmap(cropToCircle(bitmap));
	}	
}
