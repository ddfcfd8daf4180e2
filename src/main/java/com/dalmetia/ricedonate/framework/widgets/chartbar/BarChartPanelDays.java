/*
 * Draws a line chart of daily int values across DAY_COUNT evenly spaced x positions, with the icon
 * bitmap centred on each positive point. Line segments join only consecutive positive days. Each
 * of the three constructors decodes the icon and sets the paddings, and onDraw needs these values
 * before it can size the plot area. setData stores the array and invalidates, and onDraw rescales
 * to a rounded maximum and labels a dashed top line with it.
 */
package com.dalmetia.ricedonate.framework.widgets.chartbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class BarChartPanelDays extends View {
	
	private int[] data;
	/**
	 * Number of x slots: the horizontal step is cellWidth / (DAY_COUNT - 1), so index 0 sits at
	 * leftPadding and index 6 at leftPadding + cellWidth.
	 */
	private static int DAY_COUNT = 7;
	
	private Paint paint = new Paint();
	private Bitmap icon;
	
	private float topPadding;
	private float leftPadding;
	
	private int width;
	private int height;

	public BarChartPanelDays(Context context) {
		super(context);
		
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_card_plot_in);
		topPadding = DensityUtil.dpToPx(32f);
		leftPadding = DensityUtil.dpToPx(15.5f);
	}

	public BarChartPanelDays(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_card_plot_in);
		topPadding = DensityUtil.dpToPx(32f);
		leftPadding = DensityUtil.dpToPx(15.5f);
	}

	public BarChartPanelDays(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_card_plot_in);
		topPadding = DensityUtil.dpToPx(32f);
		leftPadding = DensityUtil.dpToPx(15.5f);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		width = this.getWidth();
		height = this.getHeight();
		
		// The plot area subtracts the icon size so icons at the outer points fit; these lines run
		// before the size check and read icon, so they depend on a constructor having decoded it.
		int cellWidth = width - DensityUtil.dpToPx(12f) * 2 - icon.getWidth();
		int cellHeight = height - DensityUtil.dpToPx(40f) - icon.getHeight();
		
		if (width < 1 || height < 1 || data == null || data.length < 1)
			return;
		
		float tmpMax = 0;
		for ( int i = 0; i < data.length; i++) {
			if (data[i] > tmpMax)
				tmpMax = (float)data[i];
		}
		
		// Rounds up to the next multiple of 5000 above the largest value, then floors at 10000:
		// 12000 gives (2+1)*5000 = 15000, while 9999 gives 10000.
		float max = (((int)(tmpMax / 5000) + 1) * 5000);
		
		// 最大刻度至少为一万
		if ( max <= 10000 ) {
			max = 10000;
		}
		
		// This local paint hides the field and draws only the connecting segments; its stroke is
		// twice the display density in pixels, and its colour carries alpha.
		Paint paint = new Paint();  
	    paint.setAntiAlias(true);// 设置画笔的抗锯齿效果  
	    paint.setColor(Color.parseColor("#66ffa726")); 
	    paint.setStrokeWidth( 1f*getResources().getDisplayMetrics().density*2);
	    
	    List<Float> axisX = new ArrayList<Float>();
		List<Float> axisY = new ArrayList<Float>();
		List<Float> points = new ArrayList<Float>();
	    float lastX = -1;
	    float lastY = -1;
	    for ( int i = 0; i < data.length; i++) {
	    	// A zero or negative day is not plotted, and it resets lastX and lastY to the -1
	    	// sentinel, so the line breaks there instead of bridging the gap.
	    	if ( data[i] <= 0 ) {
	    		lastX = -1;
	    		lastY = -1;
	    		continue;
	    	}
	    	
	    	float stepLength = (float)cellWidth / (DAY_COUNT - 1) * i;
	    	
	    	// Gives the distance down from the top of the plot: a value equal to max gives 0, and
	    	// half of max gives cellHeight / 2.
	    	float rly = (1 - data[i] / max) * cellHeight;
	    	
	    	float recx = leftPadding + stepLength;
		    // The half-icon offset keeps an icon drawn at the top value inside topPadding.
		    float recy = topPadding + icon.getHeight() / 2 + rly;
		    
		    axisX.add(recx);
		    axisY.add(recy);
		    
		    // drawLines reads four floats per segment, so each segment is added as the previous
		    // point followed by the current one; the first point after a gap adds no segment.
		    if (lastX != -1) {
		    	points.add(lastX);
		    	points.add(lastY);
		    	points.add(recx);
		    	points.add(recy);
		    }
		    
		    lastY = recy;
		    lastX = recx;
	    }
	    
	    if (!points.isEmpty()) {
	    	float[] drawPoints = new float[points.size()];
	    	for ( int i = 0; i < points.size(); i++) {
	    		drawPoints[i] = points.get(i).floatValue();
	    	}
	    	canvas.drawLines(drawPoints, paint);
	    }
	    
	    if(!axisX.isEmpty()) {
	    	for ( int i = 0; i < axisX.size(); i++) {
	    		if ( icon != null ) {
					// The same half-height offset is used for x and y, so the icon is centred on
					// the point when its width equals its height; adding 0.5f rounds to the
					// nearest pixel.
					int middle = icon.getHeight() / 2;
					canvas.drawBitmap(icon, (int)(axisX.get(i) - middle + 0.5f), (int)(axisY.get(i) - middle + 0.5f) , new Paint());
				}
	    	}
	    }
	    
		// 写纵轴最大刻度
	    int startY = DensityUtil.dpToPx(24f);
		int textSize = DensityUtil.dpToPx(10f);
	    Paint paint1 = new Paint();
		paint1.setColor(getResources().getColor(R.color.gray5));
		paint1.setAntiAlias(true);
		paint1.setTextSize(textSize);
		
		int dsize = DensityUtil.dpToPx(3f);
		int interval = DensityUtil.dpToPx(2f);
	    
		// 画横轴刻度
		for (int j = 0; j <  width; j += (dsize + interval) ) {
			// Each dash runs interval pixels from j, and j advances by dsize + interval, which
			// leaves dsize as the gap.
			int next = j + interval;
			if(next > width)
				next = width;
			canvas.drawLine(j, startY, next, startY, paint1);
		}
		
		// The label is placed dpToPx(36f) in from the right edge, just above the dashed line at
		// startY.
		canvas.drawText( (int)max + "", width - DensityUtil.dpToPx(36f), startY - DensityUtil.dpToPx(8f), paint1);
	}
	
	/**
	 * Stores the caller's array by reference and requests a redraw; only the first DAY_COUNT
	 * entries fall within the computed plot width.
	 */
	public void setData(int[] data) {
		this.data = data;
		invalidate();
	}
	
	public void setDataSeries(List<ChartBarItem> seriesData) {
	}
}
