/*
 * A vertical picker built on ScrollView. Each string becomes a centred TextView row in an inner
 * LinearLayout, with offset blank rows at both ends so the first and last real items can reach the
 * middle. The view is sized to 2 * offset + 1 rows, and scrolling recolours the row nearest the
 * middle. After a finger lift, a polling runnable waits for scrolling to stop, snaps to the
 * nearest row and reports it. Two gradient lines drawn as the background frame the middle row.
 * setOffset must come before setItems, and the layout params must be RelativeLayout.LayoutParams
 * because of the cast.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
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

public class BirthSelectWheelView extends ScrollView {

	/**
	 * Number of blank rows above and below the items, which is also how many rows show on each
	 * side of the middle.
	 */
	int offset = 1; // 前后各有几个
	List<String> items;
	
	private LinearLayout container;
	private Context context;
	private BirthSelectWheelListener listener;
	
	/**
	 * Index into the padded items list, so it counts the leading blanks; getSeletedIndex removes
	 * them.
	 */
	int selectedIndex = 0;
	int checkDelay = 50;
	/**
	 * Row height in pixels, taken from the first row measured and used by all snapping,
	 * highlighting and line-position arithmetic.
	 */
	int itemHeight = 0;
	Paint linePaint;
	int viewWidth;
	Runnable scrollChecker;
	int visibleCount;
	int[] lineBounds;
	/**
	 * scrollY recorded at the previous check; scrolling counts as stopped when the next check
	 * reads the same value.
	 */
	int scrollPosition;

	public BirthSelectWheelView(Context context) {
		super(context);
		init(context);
	}
	
	public BirthSelectWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	
	public BirthSelectWheelView(Context context, AttributeSet attrs, int defStyle) {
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
            // Runs every checkDelay ms after a finger lift until two readings match, then rounds
            // to the nearest row. With itemHeight 100 and offset 1, scrollY 260 leaves remainder
            // 60 > 50, so it snaps to 300 and selects padded index 4. At scrollY 250 the remainder
            // 50 is not above half, so it snaps to 200 and selects index 3.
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
	
	/**
	 * Records the current position first, so the first check compares against where the wheel was
	 * at the lift.
	 */
	public void startScrollCheck(){
		scrollPosition = getScrollY();
		postDelayed(scrollChecker, checkDelay);
	}
	
	private TextView createItemView(String item) {
        TextView itemView = new TextView(context);
        itemView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        itemView.setSingleLine(true);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        itemView.setText(item);
        itemView.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dip2px(15);
        itemView.setPadding(0, padding, 0, padding);
        // Only the first row sets itemHeight and resizes both the container and this view to
        // visibleCount rows, so visibleCount must already be set and later rows are assumed to
        // have the same height.
        if(itemHeight == 0){
            itemHeight = ViewMeasureUtil.getMeasuredHeight(itemView);
            container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight * visibleCount));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
            setLayoutParams(new RelativeLayout.LayoutParams(lp.width, itemHeight * visibleCount));
        }
        return itemView;
    }
	
	private void onItemStyled(TextView item, int position) {
		
	}
	
	private void populateItems() {
        // Computed from the current offset at population time; the view height is fixed only once,
        // when itemHeight is first measured.
        visibleCount = offset * 2 + 1;
        for (String item : items) {
        	container.addView(createItemView(item));
		}
        // Scroll position 0 centres padded index offset, which is the first real item.
        highlightItem(0);
    }
	
	private void highlightItem(int scrollY){
		int numIndex ;
		// Same rounding as the snap in scrollChecker, so the highlighted row is the one the wheel
		// settles on.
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
				onItemStyled(itemView, i);
				itemView.setTextColor(Color.parseColor("#ffa726"));
				// Fires on every scroll change while this row is centred, not only when it
				// changes, and passes the padded index.
				notifyIndexChanged(numIndex);
			}else{
				itemView.setText(items.get(i));
				itemView.setTextColor(Color.parseColor("#a0a4ac"));
			}
		}
	}
	
	 @Override
	    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	        super.onScrollChanged(l, t, oldl, oldt);
	        // t is the new scrollY, so highlighting follows drags, flings and snaps continuously.
	        highlightItem(t);
	    }
	 
	 @Override
	    public boolean onTouchEvent(MotionEvent ev) {
	        switch (ev.getAction()) {
	        case MotionEvent.ACTION_UP:
	        	// Only a finger lift starts the snap polling; the event still goes to ScrollView
	        	// so dragging and flinging work.
	        	startScrollCheck();
	        	break;
	        }
	        return super.onTouchEvent(ev);
	    }
	 
	/**
	 * Top and bottom of the middle row in pixels, for example 100 and 200 with itemHeight 100 and
	 * offset 1; they are computed on first use and then cached.
	 */
	private int[] getLineBounds() {
		if (lineBounds == null) {
			lineBounds = new int[2];
			lineBounds[0] = itemHeight * offset;
			lineBounds[1] = itemHeight * (offset + 1);
		}
		return lineBounds;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth = w;
		// Passes null, but the override below ignores its argument and installs the line drawable.
		setBackgroundDrawable(null);
	}
	
	@Override
    public void fling(int velocityY) {
        // Cuts fling speed to a third, so one flick passes fewer rows.
        velocityY /= 3;
        super.fling(velocityY);
    }
	
	/**
	 * Whatever drawable is passed, this installs one that draws two lines at the middle row's
	 * bounds. Before measurement it uses the screen width, which requires context to be an
	 * Activity. The gradient paint is built only on the first call, so its width is fixed then.
	 */
	@Override
	public void setBackgroundDrawable(Drawable background) {

		if (viewWidth == 0) {
			WindowManager windowManager = ((Activity) context).getWindowManager();
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			viewWidth = metrics.widthPixels;
		}

		if (linePaint == null) {
			linePaint = new Paint();
			final Shader shader = new LinearGradient(0, 0, viewWidth, 0, new int[] {
                    context.getResources().getColor(R.color.program_list_bg_normal),
                    context.getResources().getColor(R.color.yellow1),
                    context.getResources().getColor(R.color.program_list_bg_normal)
            }, null, Shader.TileMode.CLAMP);
			linePaint.setShader(shader);
			linePaint.setStrokeWidth(DensityUtil.dip2px(1));
		}

		Drawable newBackground = new Drawable() {

			@Override
			public void setAlpha(int alpha) {

			}

			@Override
			public void setColorFilter(ColorFilter cf) {

			}

			@Override
			public int getOpacity() {
				return 0;
			}

			@Override
			public void draw(Canvas canvas) {
				canvas.drawLine(0, getLineBounds()[0], viewWidth,
						getLineBounds()[0], linePaint);
				canvas.drawLine(0, getLineBounds()[1], viewWidth,
						getLineBounds()[1], linePaint);
			}
		};

		super.setBackgroundDrawable(newBackground);
	}
	
	/**
	 * Concrete class with empty callbacks, so a caller overrides only what it needs; both
	 * callbacks receive indexes that still count the leading blanks.
	 */
	public static class BirthSelectWheelListener {
		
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
	
	public BirthSelectWheelListener getOnWheelViewListener(){
		return listener;
	}
	
	public void setOnWheelViewListener(
			BirthSelectWheelListener onWheelViewListener) {
		this.listener = onWheelViewListener;
	}
	
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public int getSeletedIndex() {
		// Converts the padded index back to the caller's original index.
		return selectedIndex - offset;
	}
	
	public String getSeletedItem() {
		// Reads the padded list, so it returns the caller's item at getSeletedIndex().
		return items.get(selectedIndex);
	}
	
	/**
	 * Blanks are inserted into the passed list itself, so the caller's list grows by 2 * offset.
	 * Old rows are removed from the container and rows for the new items are appended.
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
        // position is the caller's index, so scrolling to position * itemHeight centres padded row
        // offset + position. The scroll is posted to the view's queue, and no selection callback
        // fires.
        selectedIndex = offset + position;
        post(new Runnable() {
            @Override
            public void run() {
            	BirthSelectWheelView.this.scrollTo(0, position * itemHeight);
            }
        });
    }

}
