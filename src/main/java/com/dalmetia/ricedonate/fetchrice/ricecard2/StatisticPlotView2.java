/*
 * Draws a line chart of up to seven daily values in the range 0..1, with an icon on each point.
 * Plot geometry is computed once, at the first global layout, from the measured size minus the dp
 * margins. setValues normalises the data and invalidates. onDraw then maps each value to a point,
 * joins neighbouring points with segments and overlays the icons.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard2;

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
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 饭卡统计图
 *
 */
@SuppressLint("NewApi")
public class StatisticPlotView2 extends View {
  
  /**
   * Points are spaced plotWidth / (dayCount - 1) apart, so seven values span the full width.
   */
  private static int dayCount = 7; // 最多一周
  private static int bottomMargin = 23; // 时间轴距离底部距离
  private static int rightMargin = 55; // 饭卡标识距离右侧距离
  private static int topMargin = 12; // 统计图距离顶部距离
  private static float leftMargin = 15.5f; // 统计图距离左侧距离
  /**
   * These stay 0 until the first global layout, so a draw before then puts every point at the
   * origin.
   */
  private float plotWidth, plotHeight; // 统计图宽高
  private float plotTop, plotLeft; // 统计图左上角坐标
  private Bitmap circleBitmap;
  private Bitmap sleepBitmap; // 睡觉图标
  private Bitmap warnBitmap; // 提示图标
  private Bitmap inBitmap, outBitmap; // 是否在校
  
  private float[] values = null; // 值
  public StatisticPlotView2(Context context) {
    super(context);
    init(context);
  }

  public StatisticPlotView2(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public StatisticPlotView2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }
  
  private void init(Context context){
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
       @Override
       public void onGlobalLayout() {
    	   // The listener removes itself on its first call, so the geometry is not recomputed if
    	   // the view is resized later. The version check picks the removal method available on
    	   // each API level.
    	   if(android.os.Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
    		   getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	   }
    	   else {
    		   getViewTreeObserver().removeGlobalOnLayoutListener(this);
    	   }
           plotWidth = getMeasuredWidth() - DensityUtil.dpToPx(rightMargin);
           plotHeight = getMeasuredHeight() - DensityUtil.dpToPx(bottomMargin);
           plotTop = DensityUtil.dpToPx(topMargin);
           plotLeft = DensityUtil.dpToPx(leftMargin);
       }
    });
    circleBitmap =BitmapFactory.decodeResource(getResources(), R.drawable.ic_statistic_plot_circle);
    sleepBitmap =BitmapFactory.decodeResource(getResources(), R.drawable.ic_statistic_plot_sleep);
    warnBitmap =BitmapFactory.decodeResource(getResources(), R.drawable.ic_statistic_plot_warn);
    inBitmap =BitmapFactory.decodeResource(getResources(), R.drawable.icon_card_plot_in);
    outBitmap =BitmapFactory.decodeResource(getResources(), R.drawable.icon_card_plot_out);
  }
  
  /**
   * 设置数据
   */
  public void setValues(float[] values) {
    // A null or empty array clears the chart. Values outside 0..1 become -1, which onDraw treats
    // as a gap, and this includes NaN because its comparisons are false. The copy keeps later
    // changes to the caller's array out of the chart.
    if(values == null || values.length == 0) {
      this.values = null;
    } else {
      this.values = new float[values.length];
      for(int i = 0 ; i < values.length; i++) {
        if(values[i] >= 0f && values[i] <= 1f)
            this.values[i] = values[i];
        else 
            this.values[i] = -1;
      }
    }
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  
	  // 画数据点和线
	  if(values != null) {
	        Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        // The leading 66 is the alpha byte of #AARRGGBB, so the line is partly transparent.
	        // The stroke is 2 dp scaled by the display density.
	        paint.setColor(Color.parseColor("#66ffa726"));
	        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
	        float prevX = -1, prevY = -1;
	        List<Float> valXList = new ArrayList<Float>();
	        List<Float> valYList = new ArrayList<Float>();
	        List<Integer> valTypeList = new ArrayList<Integer>();
	        List<Float> plotPoints = new ArrayList<Float>();
	        for(int i = 0; i < this.values.length; i++) {
	            
	            // A -1 value draws nothing and resets prevX, so the line breaks at that point
	            // instead of joining across the gap.
	            if(this.values[i] !=-1) {
	        		float x = plotLeft + (plotWidth / (dayCount - 1)) * i;
	        		// Example: plotTop 36 and plotHeight 200 put the value 0.25 at y = 36 + 200 ×
	        		// 0.75 = 186. A value of 1 sits at the top.
	        		float y = plotTop + plotHeight * (1 - this.values[i]);
	                valXList.add(x);
	                valYList.add(y);
	                // Values of exactly 0 or 1 are type 1 and get outBitmap. Values strictly
	                // between are type 0 and get inBitmap.
	                if(this.values[i] == 1 || this.values[i] == 0){
	                    valTypeList.add(1);
	                } else
	                    if(this.values[i] <= 0){
	                        valTypeList.add(-1);
	                    } else{
	                        valTypeList.add(0);
	                    }
	        		
	        		// Each segment adds four floats, its start and end points, as canvas.drawLines
	        		// expects. Example: [0.2, -1, 0.5, 0.6] gives one segment, from point 2 to
	        		// point 3.
	        		if(prevX != -1) {
	        			plotPoints.add(prevX);
	        			plotPoints.add(prevY);
	        			plotPoints.add(x);
	        			plotPoints.add(y);
	        		}
	        		prevX = x; prevY = y;
	        	} else {
	        		prevX = -1; prevY = -1;
	        	}
	        }
	        
	        if(!plotPoints.isEmpty()) {
	        	float[] points = new float[plotPoints.size()];
	        	for(int i= 0; i < plotPoints.size(); i++)
	        		points[i] = plotPoints.get(i);
	        	canvas.drawLines(points, paint);
	        }
	        if(!valXList.isEmpty()){
	            for(int i= 0; i < valXList.size(); i++){
	                Bitmap b = null;
	                switch (valTypeList.get(i)) {
                    case 0:
                        b = inBitmap;
                        break;
                    case 1:
                        b = outBitmap;
                        break;
                    default:
                        break;
                    }
	                if(b != null){
	                    // The offset comes from the bitmap height and is applied on both axes,
	                    // which centres a square icon on the point. Adding 0.5 before the int cast
	                    // rounds to the nearest pixel.
	                    int offset = (int) (b.getHeight()/2 + 0.5F);
	                    int x = (int)(valXList.get(i) - offset +0.5f);
	                    int y = (int)(valYList.get(i) - offset + 0.5f);
	                    canvas.drawBitmap(b, x, y, new Paint());
	                }
	            }
	        }
	  }
  }
}
