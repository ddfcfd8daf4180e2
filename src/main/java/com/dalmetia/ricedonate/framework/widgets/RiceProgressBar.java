/*
 * A SeekBar used as a display-only progress bar: it keeps SeekBar drawing but consumes every touch
 * event.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class RiceProgressBar extends SeekBar {

	public RiceProgressBar(Context context) {
		super(context);
	}

	public RiceProgressBar(Context context, AttributeSet attrs) {
		// Passes the platform seekBarStyle as the default style, so it looks like a standard
		// SeekBar.
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public RiceProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

      @Override
      public boolean onTouchEvent(MotionEvent event) {
    	      // 拦截所有触摸事件，进度条不能被拖动
            return true;
      }
}
