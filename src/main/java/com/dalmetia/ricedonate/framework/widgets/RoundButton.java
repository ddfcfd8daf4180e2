/*
 * A View that fills its measured bounds with a rounded rectangle in a stored colour, taking the
 * corner radius in dp from XML attributes.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

public class RoundButton extends View {

	private int backgroundColor;
	private Context context;
	private int cornerRadius = 0;
	protected boolean pressed = false;
	protected boolean checked = false;
	protected boolean disabled = false;
	protected boolean selected = false;

	public RoundButton(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Attributes are read through the AsyncImageView styleable, and applyAttributes takes
		// index 5 of it as the radius.
		final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView, defStyle,
				0);
		applyAttributes(values);
		values.recycle();
	}

	private void applyAttributes(final TypedArray values) {
		// The value is read as an integer in dp and converted to pixels; 0 gives square corners.
		cornerRadius = DensityUtil.dp2px(values.getInt(5, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		// The rectangle spans the measured width and height, and the same radius is used on both
		// axes.
		final RectF rectF = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
	}

	/**
	 * Only stores the colour for onDraw, leaving the platform background as it is; the default 0
	 * is fully transparent until this is called, and the new colour shows at the next draw.
	 */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}
}
