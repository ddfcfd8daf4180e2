/*
 * Wraps the ricecard_plot layout in a vertical LinearLayout and forwards chart data to the
 * StatisticPlotView2 found inside that layout.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmetia.ricedonate.R;

/**
 * 饭卡统计图
 *
 */
public class RiceCardPlotView2 extends LinearLayout {
  
  private View plotLayout; // 统计图布局
  private StatisticPlotView2 plotView; // 统计图
  
  public RiceCardPlotView2(Context context) {
    super(context);
    init(context);
  }

  public RiceCardPlotView2(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public RiceCardPlotView2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    init(context);
  }
  
  private void init(Context context) {
    setOrientation(VERTICAL);
    
    LayoutInflater inflater = LayoutInflater.from(context);

    // The layout is inflated without attaching, so its own layout parameters apply, and is then
    // added as the only child.
    plotLayout = inflater.inflate(R.layout.ricecard_plot, this, false);
    plotView = (StatisticPlotView2) plotLayout.findViewById(R.id.statistic_plot);
    addView(plotLayout);    
  }
  
  public void setPlotData(float[] dates) {
      // Anything but exactly seven values is ignored and leaves the current plot unchanged. Seven
      // matches the chart's fixed seven x positions.
      if(dates == null || dates.length != 7){
          return;
      }
    plotView.setValues(dates);
  }
  
}
