/*
 * Progress bar whose onDraw never calls the superclass, so it paints only the percentage text, in
 * gray3 at 13dp, roughly centred across the top.
 */
package com.dalmetia.ricedonate.framework.update;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

public class MyProgressBar extends ProgressBar {
	private Context context;
	
	public MyProgressBar(Context context) {
		super(context);
		this.context = context;
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(context.getResources().getColor(R.color.gray3));
		paint.setTextSize(DensityUtil.dpToPx(13.0F));
		
		String progressText = getProgress() + "%";
		// Estimates each character as half the text size wide. With width 300px, text size 39px
		// and "45%", x = (300 - 3*39/2)/2 = (300 - 58)/2 = 121.
		int x = (getWidth() - progressText.length() * DensityUtil.dpToPx(13.0F) / 2) / 2;
		// The baseline sits one text size below the top, so the glyphs stay inside the view.
		int y = DensityUtil.dpToPx(13.0F);
		canvas.drawText(progressText, x, y, paint);
	}
}
