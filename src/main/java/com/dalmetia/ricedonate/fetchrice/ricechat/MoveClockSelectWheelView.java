/*
 * A vertical picker built on ScrollView that centres one row at a time. Items are padded with
 * offset blank rows at each end, and the view is sized to 2 * offset + 1 measured rows. The row
 * nearest the middle is recoloured while scrolling. After a finger lift, a polling runnable waits
 * for scrolling to stop, snaps to the nearest row and reports it. setOffset must precede setItems,
 * and the layout params must be RelativeLayout.LayoutParams because of the cast.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.framework.widgets.pickerview.ViewMeasureUtil;

import java.util.ArrayList;
import java.util.List;

public class MoveClockSelectWheelView extends ScrollView {

	/**
	 * Blank rows on each side, which is also the number of rows shown above and below the centre.
	 */
	int offset = 1; // 前后各有几个
	List<String> items;
	
	private LinearLayout container;
	private Context context;
	private MoveClockWheelListener listener;
	
	/**
	 * Counts the leading blanks; subtract offset to get the caller's index.
	 */
	int selectedIndex = 0;
	int checkDelay = 50;
	int itemHeight = 0;
	int viewWidth;
	Runnable scrollChecker;
	int visibleCount;
	/**
	 * Last scrollY seen by the checker; an unchanged value at the next check means scrolling has
	 * stopped.
	 */
	int scrollPosition;

	public MoveClockSelectWheelView(Context context) {
		super(context);
		init(context);
	}
	
	public MoveClockSelectWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	
	public MoveClockSelectWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
	
	private void init(Context context) {
        this.context = context;
        
        setVerticalScrollBarEnabled(false);
        
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        this.addView(container);
        
        scrollChecker = new Runnable() {
            // With itemHeight 120 and offset 1, stopping at 300 gives quotient 2 and remainder 60,
            // which is not above 60, so it snaps back to 240 and selects padded index 3. Stopping
            // at 310 rounds up to 360 and selects index 4. While scrolling continues, the checker
            // reschedules itself.
            public void run(){
                int newPosition = getScrollY();
                if(scrollPosition - newPosition == 0){
                	final int remainder = scrollPosition % itemHeight;
                	final int quotient = scrollPosition / itemHeight;
                	if(remainder == 0){
                		selectedIndex = quotient + offset;
                    	notifySelected();
                	}else{
                		if(remainder > itemHeight / 2){
                    		post(new Runnable(){
                                @Override
                                public void run() {
                                	smoothScrollTo(0, scrollPosition - remainder + itemHeight);
                                	selectedIndex = quotient + offset + 1;
                                	notifySelected();
                                }
                            });
                    	}else{
                    		post(new Runnable(){
                                @Override
                                public void run() {
                                	smoothScrollTo(0, scrollPosition - remainder);
                                	selectedIndex = quotient + offset;
                                	notifySelected();
                                }
                            });
                    	}
                	}
                } else {
                    scrollPosition = getScrollY();
                    postDelayed(scrollChecker, checkDelay);
                }
            }
        };
    }
	
	public void startScrollCheck(){
		scrollPosition = getScrollY();
		postDelayed(scrollChecker, checkDelay);
	}
	
	private TextView createItemView(String item) {
        TextView itemView = new TextView(context);
        itemView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        itemView.setSingleLine(true);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);
        // Without font padding, the measured height comes closer to just the text plus the 16dp
        // top and bottom padding.
        itemView.setIncludeFontPadding(false);
        itemView.setText(item);
        itemView.setGravity(Gravity.CENTER);
        int paddingY = DensityUtil.dip2px(16);
        int paddingX = DensityUtil.dip2px(22);
        itemView.setPadding(paddingX, paddingY, paddingX, paddingY);
        // The first row's measured height fixes itemHeight and resizes the container and this view
        // to visibleCount rows; later rows are assumed equal.
        if(itemHeight == 0){
            itemHeight = ViewMeasureUtil.getMeasuredHeight(itemView);
            container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight * visibleCount));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
            setLayoutParams(new RelativeLayout.LayoutParams(lp.width, itemHeight * visibleCount));
        }
        
        return itemView;
    }
	
	private void populateItems() {
        // Must be set before any row is created, since the first createItemView call sizes the
        // view from it.
        visibleCount = offset * 2 + 1;
        for (String item : items) {
        	container.addView(createItemView(item));
		}
        highlightItem(0);
    }
	
	private void highlightItem(int scrollY){
		int numIndex ;
		// Rounds scrollY to the nearest row the same way the snap does; at exactly half a row it
		// keeps the lower index.
		int numItemY = scrollY % itemHeight;
		int renderIndex = scrollY / itemHeight;
		if(numItemY == 0){
			numIndex = renderIndex + offset;
        }else if(numItemY > itemHeight/2){
        	numIndex = renderIndex + offset + 1;
        }else{
        	numIndex = renderIndex + offset;
        }
		
		int size = container.getChildCount();
		for (int i = 0; i < size; i++) {
			TextView itemView = (TextView) container.getChildAt(i);
			if(itemView == null){
				break;
			}
			if(numIndex == i){
				itemView.setTextColor(context.getResources().getColor(R.color.gray2));
				// Called on every scroll change while this row is centred, with the padded index.
				notifyIndexChanged(numIndex);
			}else{
				// Resets the text of each non-centred row from items.
				itemView.setText(items.get(i));
				itemView.setTextColor(context.getResources().getColor(R.color.gray4));
			}
		}
	}
	
	 @Override
	    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	        super.onScrollChanged(l, t, oldl, oldt);
	        highlightItem(t);
	    }
	 
	 @Override
	    public boolean onTouchEvent(MotionEvent ev) {
	        switch (ev.getAction()) {
	        // A finger lift starts the polling, and ScrollView still handles the event.
	        case MotionEvent.ACTION_UP:
	        	startScrollCheck();
	        	break;
	        }
	        return super.onTouchEvent(ev);
	    }
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth = w;
	}
	
	@Override
    public void fling(int velocityY) {
        // A third of the fling speed limits how many rows one flick passes.
        velocityY /= 3;
        super.fling(velocityY);
    }
	
	/**
	 * Empty default callbacks, so a caller overrides only those needed; the indexes passed include
	 * the leading blanks.
	 */
	public static class MoveClockWheelListener {
		
		public void onIndexChanged(int curIndex){
			
		}
		
		public void onValueSelected(int selectedIndex, String item){
			
		}
	}

	private void notifyIndexChanged(int curIndex) {
		if (listener != null) {
			listener.onIndexChanged(curIndex);
		}
	}

	private void notifySelected() {
		if (listener != null) {
			listener.onValueSelected(selectedIndex,
					items.get(selectedIndex));
		}
	}
	
	public MoveClockWheelListener getOnWheelViewListener(){
		return listener;
	}
	
	public void setOnWheelViewListener(
			MoveClockWheelListener onWheelViewListener) {
		this.listener = onWheelViewListener;
	}
	
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public int getSeletedIndex() {
		// Subtracts the leading blanks to give the caller's original index.
		return selectedIndex - offset;
	}
	
	public String getSeletedItem() {
		return items.get(selectedIndex);
	}
	
	/**
	 * Blanks are inserted into the caller's list itself. Repeated calls replace the rows in the
	 * container.
	 */
	public void setItems(List<String> list) {
		
		if (null == items) {
			items = new ArrayList<String>();
		}
		for (int i = 0; i < offset; i++) { // 前面
            list.add(0, "");
        }
        for (int i = 0; i < offset; i++) { // 后面
            list.add("");
        }
        items.clear();
        items.addAll(list);
        container.removeAllViews();
        
        populateItems();
	}
	
	public void setSeletion(final int position) {
        // Stores the padded index and posts a scroll to position * itemHeight, which centres that
        // row; no listener call is made.
        selectedIndex = offset + position;
        post(new Runnable() {
            @Override
            public void run() {
            	MoveClockSelectWheelView.this.scrollTo(0, position * itemHeight);
            }
        });
    }

}
