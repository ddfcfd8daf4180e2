/*
 * A GridView that takes the full height all its rows need instead of staying within a bounded
 * height.
 */
package com.dalmetia.ricedonate.more.page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
	public MyGridView(Context context) {  
        super(context);  
    }  
    public MyGridView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
    public MyGridView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
    }   
    /**
     * MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to fit
     * the remaining 30. AT_MOST with that size lets the grid measure to its full content height.
     */
    @Override  
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {   
        // measure with the largest height so every row is laid out
    	int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2 , MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
