/*
 * Shows each loaded or directly set bitmap as a circle cut from its centre. processBitmap always
 * returns the circular copy, so the base class caches and shows that instead of the original.
 */
package com.dalmetia.ricedonate.framework.widgets.imageview;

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

	// 获取圆形图片的方法
	private static Bitmap makeCircle(Bitmap source) {
		int bw = source.getWidth();
		int bh = source.getHeight();
		
		float fl, fr, ft, fb, r, cx, cy;
		// Takes the centred square whose side is min(width, height). Example: a 100x160 bitmap
		// gives a source rect of (0,30,100,130), a 100x100 output and a radius of 50.
		if(bw<=bh){
			fl = 0;
			ft = (bh-bw)/2;
			fr = bw;
			fb = bw + ft;
			
			bh = bw;
			
			cx = bw/2;
			r = cx;
		}
		else{
			fl = (bw-bh)/2;
			ft = 0;
			fr = bw-fl;
			fb = bh;
			
			bw = bh;
			
			cy = bh/2;
			r = cy;
		}
		Bitmap output = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		Rect mrect = new Rect((int) fl, (int) ft, (int) fr,
				(int) fb);
		Rect rect = new Rect(0, 0, bw,
				bh);

		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		paint.setColor(0xff424242);

		// A round rect whose radius is half its side is a full circle; SRC_IN below then keeps the
		// source only inside it.
		canvas.drawRoundRect(rectF, r, r, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, mrect, rect, paint);

		return output;
	}

	@Override
	protected Bitmap processBitmap(Bitmap bitmap) {
		return makeCircle(bitmap);
	}
	
	@Override
	public Bitmap getmBitmap() {
		if (this.bitmap != null)
			return this.bitmap;
		return null;
	}
	
	/**
	 * 强制设置Bitmap 
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap){
		// Bypasses loading, so the stored bitmap, url and cache are left unchanged.
		imageView.setImageBitmap(makeCircle(bitmap));
	}
}
