/*
 * Draws a circular progress indicator: a ring, an optional filled centre, a percent label, and an
 * arc or wedge for progress. Colours, sizes, max, style and start angle are read from XML
 * attributes. setProgress clamps its value and requests a redraw that can come from any thread,
 * and max and progress are read and written under the view's lock.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dalmetia.ricedonate.R;

public class RoundProgressBar extends View {
	/**
	 * One Paint is reused across draws, so each section of onDraw sets the style, colour and width
	 * it needs.
	 */
	private Paint paint = new Paint();
	private int circleColor;
	private int circleProgressColor;
	private int centerColor;
	private int textColor;
	private float textSize;
	private float roundWidth;
	private int max;
	private int progress;
	private boolean textVisible;
	// 0 为圆环，1 为实心
	private int progressStyle;
	/**
	 * Degrees where the arc starts; Canvas angles run clockwise from the 3 o'clock position, so
	 * the default -90 starts at 12 o'clock.
	 */
	private int startAngle;

	public RoundProgressBar(final Context context) {
		this(context, null);
	}

	public RoundProgressBar(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by index within the RoundProgressBar styleable. The defaults are a
		// red ring, green progress and text, 15 px text, a 5 px ring, max 100, no text, ring
		// style, a start at -90 and a transparent centre.
		final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		circleColor = values.getColor(2, 0xFFFF0000);
		circleProgressColor = values
				.getColor(3, 0xFF00FF00);
		textColor = values.getColor(6, 0xFF00FF00);
		textSize = values.getDimension(7, 15);
		roundWidth = values.getDimension(4, 5);
		max = values.getInteger(0, 100);
		textVisible = values.getBoolean(8, false);
		progressStyle = values.getInt(9, 0);
		startAngle = values.getInt(1, -90);
		centerColor = values.getColor(5, 0x00000000);
		values.recycle();
	}

	public int getCircleColor() {
		return circleColor;
	}

	public int getCircleProgressColor() {
		return circleProgressColor;
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// The circle is centred at half the width on both axes, and the radius is pulled in by
		// half the stroke so the ring stays inside: width 200 with roundWidth 10 gives centre 100
		// and radius 95, so the ring spans 90 to 100.
		final int centre = getWidth() / 2;
		final int radius = (int) (centre - roundWidth / 2);
		// 圆环的颜色
		paint.setColor(circleColor);
		paint.setStyle(Paint.Style.STROKE);
		// 设置圆环的宽度
		paint.setStrokeWidth(roundWidth);
		// 消除锯齿
		paint.setAntiAlias(true);
		canvas.drawCircle(centre, centre, radius, paint);
		// 实心的颜色
		if (centerColor != 0x00000000) {
			// The fill uses the ring's centre-line radius, so it also covers the ring's inner
			// half.
			paint.setAntiAlias(true);
			paint.setColor(centerColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(centre, centre, radius, paint);
		}
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Float division before truncation: progress 37 of max 150 gives 24.66, shown as 24%.
		final int percent = (int) (((float) progress / (float) max) * 100);
		final float textWidth = paint.measureText((percent) + "%");
		// The label is drawn only in ring style and only when the percent is above zero; its
		// baseline at centre plus half the text size roughly centres it vertically.
		if (textVisible && percent != 0 && progressStyle == 0) {
			canvas.drawText((percent) + "%", centre - textWidth / 2, centre + textSize / 2, paint);
		}
		// 设置进度是实心还是空心
		paint.setStrokeWidth(roundWidth);
		paint.setColor(circleProgressColor);
		final RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre
				+ radius);
		switch (progressStyle) {
		case 0: {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// Integer sweep with multiplication first: 360 times 37 is 13320, divided by 150 gives
			// 88 degrees.
			canvas.drawArc(oval, startAngle, 360 * progress / max, false, paint); // 根据进度画圆弧
			break;
		}
		case 1: {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// useCenter true makes a pie wedge; nothing is drawn at progress 0.
			if (progress != 0)
				canvas.drawArc(oval, startAngle, 360 * progress / max, true, paint); // 根据进度画圆弧
			break;
		}
		}
	}

	/**
	 * The colour and size setters only store values; they take effect at the next redraw, which
	 * setProgress triggers.
	 */
	public void setCircleColor(final int circleColor) {
		this.circleColor = circleColor;
	}

	public void setCircleProgressColor(final int circleProgressColor) {
		this.circleProgressColor = circleProgressColor;
	}

	public synchronized void setMax(final int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * Values above max are clamped, so 180 with max 150 stores 150; postInvalidate lets callers
	 * update from a background thread.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}
	}

	public void setRoundWidth(final float roundWidth) {
		this.roundWidth = roundWidth;
	}

	public void setTextColor(final int textColor) {
		this.textColor = textColor;
	}

	public void setTextSize(final float textSize) {
		this.textSize = textSize;
	}

}
