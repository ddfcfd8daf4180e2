/*
 * Crops, scales and optionally rounds each downloaded bitmap to fit the view's measured size
 * before the base class caches and shows it. processBitmap chains cropToAspect, then
 * scaleToHeight, then applyRoundMask when cornerRadius is non-zero. It skips all of these steps
 * until onMeasure has set width and height. Each step recycles its input only when the bitmap it
 * produced has a different size.
 */
package com.dalmetia.ricedonate.framework.widgets.imageview;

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

/**
 * 用于加载网络图片自定义控件,可设定加载时图片的显示形式
 * 
 */
public class RoundImageView extends AsyncImageView {

	public RoundImageView(Context context) {
		this(context, null);
	}

	/**
	 * 当该控件定义在xml时使用
	 */
	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private Bitmap scaleToHeight(Bitmap bitmap) {
		// Example: a view height of 200 and a bitmap 1000 pixels tall give a scale of 0.2; a
		// bitmap 3000 pixels tall gives about 0.067, which is below 0.1, so it is returned
		// unscaled.
		float scale = (float) height / bitmap.getHeight();

		if (scale < 0.1) {
			return bitmap;
		}

		Matrix m = new Matrix();
		m.postScale(scale, scale);

		Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), m, true);

		if (bitmap.getWidth() != b.getWidth()
				|| bitmap.getHeight() != b.getHeight()) {
			bitmap.recycle();
		}

		return b;
	}

	private Bitmap cropToAspect(Bitmap bitmap) {
		/* 比较图片大小是否符合 */
		if (height * bitmap.getWidth() == width * bitmap.getHeight()) {
			return bitmap;
		}

		Bitmap toReturn;
		// The cross-multiplied comparison avoids floating point. Example: a 200x100 view and a
		// 600x200 bitmap give 60000 > 40000, so the bitmap is too wide; newWidth is 400 and the
		// crop starts at x 100.
		if (height * bitmap.getWidth() > width * bitmap.getHeight()) {
			/*
			 * bitmap is too wide. Crop the edges horizontally to match the
			 * aspect ratio.
			 */
			int newWidth = width * bitmap.getHeight() / height;

			toReturn = Bitmap.createBitmap(bitmap,
					(bitmap.getWidth() - newWidth) / 2, 0, newWidth,
					bitmap.getHeight());
		} else {
			/*
			 * bitmap is too tall. Crop the edges vertically to match the aspect
			 * ratio.
			 */
			int newHeight = height * bitmap.getWidth() / width;

			toReturn = Bitmap.createBitmap(bitmap, 0,
					(bitmap.getHeight() - newHeight) / 2, bitmap.getWidth(),
					newHeight);
		}

		if (bitmap.getWidth() != toReturn.getWidth()
				|| bitmap.getHeight() != toReturn.getHeight()) {
			bitmap.recycle();
		}

		return toReturn;
	}

	private Bitmap applyRoundMask(Bitmap bitmap) {
		int bx = bitmap.getWidth();
		int by = bitmap.getHeight();

		float r = cornerRadius;
		// A bleed flag pushes that side of the mask out by cornerRadius, so its rounded corners
		// fall outside the bitmap and that edge stays square.
		float upperExtraRadius = topBleed ? cornerRadius : 0;
		float lowerExtraRadius = bottomBleed ? cornerRadius : 0;
		float rightMoreRadius = rightBleed ? cornerRadius : 0;
		float letfMoreRadius = leftBleed ? cornerRadius : 0;

		Bitmap output = Bitmap.createBitmap(bx, by, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		Rect mrect = new Rect((int) (0 - letfMoreRadius),
				(int) (0 - upperExtraRadius),
				(int) (bx + rightMoreRadius),
				(int) (by + lowerExtraRadius));

		RectF rectf = new RectF(mrect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		paint.setColor(0xff424242);

		canvas.drawRoundRect(rectf, r, r, paint);

		// SRC_IN keeps bitmap pixels only where the rounded mask was drawn; everything else stays
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		if (bitmap.getWidth() != output.getWidth()
				|| bitmap.getHeight() != output.getHeight()) {
			bitmap.recycle();
		}

		return output;
	}

	@Override
	protected Bitmap processBitmap(Bitmap bitmap) {
		/* 已设置宽高才进行处理 */
		if (0 != height && 0 != width) {
			bitmap = cropToAspect(bitmap);
			bitmap = scaleToHeight(bitmap);
			if ((0 != cornerRadius)) {
				bitmap = applyRoundMask(bitmap);
			}
		}

		return bitmap;
	}

	/**
	 * 强制设置Bitmap
	 * 
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap) {
		// Shows a processed copy directly, leaving the stored bitmap, url, cache and listeners
		// untouched.
		imageView.setImageBitmap(processBitmap(bitmap));
	}

}
