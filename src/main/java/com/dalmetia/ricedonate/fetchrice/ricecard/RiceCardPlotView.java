/*
 * Builds a vertical layout: an inflated layout holding a StatisticPlotView on top, and a row of
 * date labels underneath. The label row has nine equal-weight slots covering nine consecutive
 * days, ending today. Only the even slots get text, so five dates are shown, two days apart,
 * starting eight days ago. The leftmost label shows month and day unless the month changes within
 * the range; in that case, the labels on either side of the change show month and day. setPlotData
 * hands exactly nine values to the plot and ignores anything else.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.Calendar;

public class RiceCardPlotView extends LinearLayout {
    private StatisticPlotView plotView;
    private View inflatedView;

    public RiceCardPlotView(Context context) {
        super(context);
        initViews(context);
    }

    public RiceCardPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RiceCardPlotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initViews(context);
    }


    private void initViews(Context context) {
        setOrientation(VERTICAL);
        // Inflated without attaching, then added, so the plot sits above the label row added at
        // the end.
        inflatedView = LayoutInflater.from(context).inflate(R.layout.custom_ricecard_layout, this,
                false);
        plotView = (StatisticPlotView) inflatedView.findViewById(R.id.statistic_plot);
        addView(inflatedView);

        // below is the day mark.
        LinearLayout labelLayout = new LinearLayout(context);
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        labelLayout.setWeightSum(9.0f);
        labelLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        // The label row takes the plot's horizontal padding so its slots line up with the plot
        // area.
        labelLayout.setPadding(plotView.getPaddingLeft(), DensityUtil.dpToPx(5.0f), plotView.getPaddingRight() , 0);
        LayoutParams labelParms = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        labelParms.weight = 1.0f;
        
        Calendar calendar = Calendar.getInstance();
        // Goes back 8 days: 8 * 24 * 3600 * 1000 = 691,200,000 ms, which fits in an int.
        calendar.setTimeInMillis(calendar.getTimeInMillis() - 8 * 24 * 3600 * 1000);
        // year holds Calendar.MONTH, which counts from zero, so year + 1 is the starting month's
        // number.
        int year = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        boolean handleLeftDay = false;
        int lastDay = day;
        TextView leftView = null;
        TextView prevView = null;
        for (int i = 0; i < 9; ++i) {
            TextView textView = new TextView(context);
            if (i % 2 == 1) { // odd slots are empty spacers
                labelLayout.addView(textView, labelParms);
            } else {
                // A day-of-month smaller than the previous label's means the month changed.
                // Example, starting Jan 28: labels "28" and "30", then Feb 1 turns the previous
                // label into "1.30" and labels itself "2.1". At i = 0 the day equals lastDay, so
                // prevView is never read while null.
                if (calendar.get(Calendar.DAY_OF_MONTH) < lastDay) {
                    prevView.setText((year + 1) + "." + lastDay);
                    textView.setText(calendar.get(Calendar.MONTH) + 1 + "."
                            + calendar.get(Calendar.DAY_OF_MONTH));
                    handleLeftDay = true;
                } else {
                    textView.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
                }
                textView.setTextColor(Color.parseColor("#f16400"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                textView.setGravity(Gravity.CENTER);
                lastDay = calendar.get(Calendar.DAY_OF_MONTH);
                if (leftView == null) {
                    leftView = textView;
                }
                labelLayout.addView(textView, labelParms);
                prevView = textView;
            }
            // Advances one day for every slot, spacers included, so each text label is two days
            // after the last.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 3600 * 1000);
        }

        if (!handleLeftDay) {
            // With no month change, the first label gets month and day, such as "3.5" for March 5.
            leftView.setText((year + 1) + "." + day);
        }
        
        addView(labelLayout);
    }

    public void setPlotData(float[] data) {
        // Null or any length other than nine is ignored, leaving the plot as it was; nine values
        // match the nine days in the label row.
        if (data != null && data.length == 9) {
            plotView.setValues(data);
        }
    }
}
