/*
 * Draws a bar chart of an int array, with the bars laid out for 24 slots. Each bar is a rounded
 * rectangle filled with a vertical orange gradient, and a dashed reference line near the top is
 * labelled with the scale maximum. setData stores the array and invalidates, and onDraw works out
 * the whole layout again from the current view size on every pass.
 */
package com.dalmetia.ricedonate.framework.widgets.chartbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.List;

public class BarChartPanel extends View {
	
	private int[] data;
	
	private Paint paint = new Paint();
	
	private int width;
	private int height;

	public BarChartPanel(Context context) {
		super(context);
	}

	public BarChartPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarChartPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		width = this.getWidth();
		// Bars are anchored to this height, which is a dpToPx(8f) margin above the view's bottom
		// edge.
		height = this.getHeight() - DensityUtil.dpToPx(8f);
		
		// Skips drawing for a view that has not been laid out and for null or empty data; the
		// loops below rely on this check to make data safe to index.
		if (width < 1 || height < 1 || data == null || data.length < 1)
			return;
		
		float leftPadding = DensityUtil.dpToPx(16f);
		int bottomPadding = DensityUtil.dpToPx(32f);
		
		float tmpMax = 0;
		for ( int i = 0; i < data.length; i++) {
			if (data[i] > tmpMax)
				tmpMax = data[i];
		}
		
		// Rounds the largest value up to the next multiple of 500 strictly above it, so 1234 gives
		// (2+1)*500 = 1500 and an exact 3000 gives 3500; the 2000 floor below then turns 1500 into
		// 2000.
		float max = (((int)(tmpMax / 500) + 1) * 500);
		
		float min = 0;
		
		// 最大刻度至少为二千
		if (max <= 2000) {
			max = 2000;
		}
		
		// 一共20个单位，每个单位的高度为 (height - bottomPadding) / 20
		// 每个单位的高度下表示的真实值为 (max - min) / 20
		int unitHeight = (height - bottomPadding) / 20;
		float unitValue = (max - min) / 20;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		
		// 柱子整体宽度 4×24，间隙 (width - 2×padding - 柱子宽度) / 23
		float cellWidth = DensityUtil.dpToPx(4f);
		// The spacing assumes 24 bars with 23 gaps between the two paddings; bar i starts at
		// leftPadding + i*(cellWidth + cellSpace).
		float cellSpace = (width - 24 * cellWidth - 2 * leftPadding) / 23;
		
		// 画条形图
		int textSize = DensityUtil.dpToPx(10f);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		
		int colorA = Color.parseColor("#ff9800");
		int colorB = Color.parseColor("#ffb300");
		for ( int i = 0; i < data.length; i++) {
			// Bar height is the value divided by unitValue, times unitHeight: with max 2000,
			// unitValue is 100, so a value of 450 is 4.5 units tall.
			int y = (int)(data[i] / unitValue * unitHeight);
			if ( data[i] == 0)
				continue;
			
			// Non-zero values too small to see are raised to a bar as tall as it is wide.
			if ( y < cellWidth )
				y = (int)cellWidth;
			
			RectF rect = new RectF();
			rect.left = i * cellWidth + leftPadding + i * cellSpace;
			rect.top = height - y;
			rect.right = i * cellWidth + leftPadding + i * cellSpace + cellWidth;
			rect.bottom = height;
			
			// Each bar gets its own gradient spanning only its rect, so every bar runs from colorA
			// at its top to colorB at its base whatever its height.
			LinearGradient lg = new LinearGradient(0, rect.top, 0, rect.bottom, new int[]{colorA, colorB}, null, Shader.TileMode.REPEAT);
			paint.setShader(lg);
			canvas.drawRoundRect(rect, DensityUtil.dpToPx(2f), DensityUtil.dpToPx(2f), paint);
		}
		
		// 画横轴刻度
		int startY = DensityUtil.dpToPx(24f);
		
		Paint paint1 = new Paint();
		paint1.setColor(getResources().getColor(R.color.gray5));
		paint1.setAntiAlias(true);
		paint1.setTextSize(textSize);
		
		int dsize = DensityUtil.dpToPx(3f);
		int interval = DensityUtil.dpToPx(2f);
		
		// Draws a dash of interval pixels every dsize + interval pixels, so dsize is the gap; the
		// last dash is clipped to width.
		for (int j = 0; j <  width; j += (dsize + interval) ) {
			int next = j + interval;
			if(next > width)
				next = width;
			canvas.drawLine(j, startY, next, startY, paint1);
		}
		// 写纵轴最大刻度
		canvas.drawText( (int)max + "", width - DensityUtil.dpToPx(30f), startY - DensityUtil.dpToPx(8f), paint1);
	}
	
	/**
	 * Keeps a reference to the caller's array and requests a redraw, so later changes to that
	 * array show on the next draw.
	 */
	public void setData(int[] data) {
		this.data = data;
		invalidate();
	}
	
	public void setDataSeries(List<ChartBarItem> seriesData) {
	}
}
