package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dalmetia.ricedonate.R;

import java.util.ArrayList;
import java.util.List;

public class StatisticPlotView extends View {
	private float contentHeight;
	private float contentWidth;
	private float[] values = null;
	private Bitmap circleBitmap;
	private Bitmap warnBitmap;
	private Bitmap sleepBitmap;

	@SuppressLint("NewApi")
	private void initBitmaps(Context context) {
		// Reads the content size once after the first layout, then removes itself with the removal
		// method the running API level offers.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				if(Build.VERSION.SDK_INT >= 16){
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}else{
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				contentWidth = getMeasuredWidth()-getPaddingLeft()-getPaddingRight();
				contentHeight = getMeasuredHeight()-getPaddingTop()-getPaddingBottom();
			}
		});
		this.circleBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_statistic_plot_circle);
		this.sleepBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_statistic_plot_sleep);
		this.warnBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_statistic_plot_warn);
	}

	public void setValues(float[] values) {
		// 0.0-1.0f(折线表示),1.0f(加睡觉标志),0.0f(加警告标志),超出范围(舍弃不做统计)
		if ((values == null) || (values.length == 0)) {
			this.values = null;
		} else {
			// Out-of-range values become -1, which onDraw treats as a gap; {0.2, 1.5, 0.4} is
			// stored as {0.2, -1, 0.4}.
			this.values = new float[values.length];
			for (int i = 0; i < values.length; i++) {
				if ((values[i] < 0.0f) || (values[i] > 1.0f))
					this.values[i] = -1.0f;
				else {
					this.values[i] = values[i];
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		contentWidth = w-getPaddingLeft()-getPaddingRight();
		contentHeight = h-getPaddingTop()-getPaddingBottom();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(this.values == null)
			return;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#ffffff"));
		paint.setStrokeWidth(1.7F * getResources().getDisplayMetrics().density);

		List<Float> processed = new ArrayList<Float>();
		List<Integer> sleepflags = new ArrayList<Integer>();
		List<Float> lines = new ArrayList<Float>();
		float xOld = -1.0f;
		float yOld = -1.0f;
		float radius = 5.5F*getResources().getDisplayMetrics().density;

		for (int i = 0; i < this.values.length; i++)
		{
			if (this.values[i] != -1.0f) {
				// Each value gets a column of width contentWidth / n and sits at its centre; with
				// width 300 and 6 values, index 2 lands at 50 * 2.5 = 125. y is flipped, so 1.0 is
				// at the top and 0.0 at the bottom.
				float x = this.contentWidth / this.values.length * (i + 0.5f);
				float y = this.contentHeight * (1.0f - this.values[i]);
				x += getPaddingLeft();
				y += getPaddingTop();

				processed.add(x);
				processed.add(y);

				if (this.values[i] >= 1.0f){
					sleepflags.add(1);
				}else if (this.values[i] <= 0.0f){
					sleepflags.add(-1);
				}else{
					sleepflags.add(0);
				}
				// Segments link only consecutive valid points; a gap resets xOld to -1, so {0.2,
				// -1, 0.4} draws two circles and no line.
				if (xOld != -1.0f) {
					lines.add(xOld);
					lines.add(yOld);
					lines.add(x);
					lines.add(y);
				}

				xOld = x;
				yOld = y;
			} else {
				xOld = -1.0f;
				yOld = -1.0f;
			}
		}

		if (!lines.isEmpty()) {
			float[] points = new float[lines.size()];
			for (int i = 0; i < lines.size();++i) {
				points[i] = ((Float)lines.get(i)).floatValue();
			}
			// drawLines takes each group of four floats as one separate segment.
			canvas.drawLines(points, paint);
		}

		if (!processed.isEmpty()) {
			int i = 0;
			for (int k = 0; k < processed.size();k+=2) {
				// sleepflags has one entry per point in the same order as processed, so i advances
				// once per x,y pair. The circle is shifted up and left by radius, and a marker
				// icon goes to its right.
				canvas.drawBitmap(this.circleBitmap,(int) (((Float)processed.get(k)).floatValue()-radius+0.5f),(int)(((Float)processed.get(k+1)).floatValue()-radius+0.5f),paint);
				Bitmap bitmap = null;
				switch (sleepflags.get(i++)) {
				case -1:
					bitmap = this.warnBitmap;
					break;
				case 1:
					bitmap = this.sleepBitmap;
				}
				if(bitmap != null){
					canvas.drawBitmap(bitmap,(int)(((Float) processed.get(k)).floatValue()+radius+0.5f),(int)(((Float) processed.get(k+1)).floatValue()-radius+0.5f),paint);
				}
			}
		}
	}

	public StatisticPlotView(Context context) {
		super(context);
		initBitmaps(context);
	}

	public StatisticPlotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmaps(context);
	}

	public StatisticPlotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBitmaps(context);
	}

}
