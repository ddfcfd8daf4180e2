/*
 * Lays out fixed-width TextView columns inside a HorizontalScrollView and treats the scroll offset
 * as the selection. The column index is scrollX / itemWidth, rounded to the nearest column, plus
 * offset. While the view scrolls, onScrollChanged recolours the centred column and reports it
 * through onScrolled. After the finger lifts, scrollChecker polls every 50 ms until scrollX stops
 * changing, then snaps to a column boundary and reports onSelected. setOffset must come before
 * setItems, which decides how many blanks to add, and setItems before setSeletion, because
 * itemWidth is only known once the first column exists.
 */
package com.dalmetia.ricedonate.framework.widgets.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The sideways twin of WheelView: offset blank columns left and right of the items, the middle
 * one is the selection. Indices given to the listener count the blank columns on the left.
 */
public class WheelHorizontalView extends HorizontalScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);

		void onScrolled(int selectedIndex);
	}

	/**
	 * Number of blank columns on each side; the view is sized to show 2 * offset + 1 columns.
	 */
	int offset = 1;
	List<String> items;
	/**
	 * Index into items, counting the left blanks; 1 is the first real item when offset is 1.
	 */
	int selectedIndex = 1;
	/**
	 * Pixel width of one column, taken from the first column created; 0 until setItems has run.
	 */
	int itemWidth = 0;
	/**
	 * Last scrollX seen by scrollChecker, compared on each poll to tell whether scrolling has
	 * stopped.
	 */
	int scrollPosition;
	private LinearLayout container;
	private OnWheelViewListener listener;
	private Runnable scrollChecker;

	public WheelHorizontalView(Context context) {
		super(context);
		init(context);
	}

	public WheelHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelHorizontalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);

		// Once the scroll stops, snaps to the nearest column and reports it.
		scrollChecker = new Runnable() {
			public void run() {
				int newPosition = getScrollX();
				if (scrollPosition != newPosition) {
					scrollPosition = newPosition;
					// Still moving, for example during a fling: look again in 50 ms.
					postDelayed(scrollChecker, 50);
					return;
				}
				if (itemWidth == 0) {
					return;
				}
				// Example: itemWidth 150 and scrollX 380 give quotient 2 and remainder 80 > 75, so
				// the view snaps to x = 450 and selectedIndex becomes 3 + offset.
				int remainder = scrollPosition % itemWidth;
				int quotient = scrollPosition / itemWidth;
				if (remainder > itemWidth / 2) {
					quotient++;
				}
				smoothScrollTo(quotient * itemWidth, 0);
				// Scrolled to boundary quotient, the centre column is item quotient + offset,
				// because offset blanks sit left of the centre.
				selectedIndex = quotient + offset;
				notifySelected();
			}
		};
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Adds the blank columns to the list given, then shows the columns.
	 */
	public void setItems(List<String> list) {
		// A new list is built on each call, so earlier items are dropped.
		items = new ArrayList<String>();
		for (int i = 0; i < offset; i++) {
			list.add(0, "");
		}
		for (int i = 0; i < offset; i++) {
			list.add("");
		}
		items.addAll(list);

		container.removeAllViews();
		for (String item : items) {
			container.addView(createItemView(item));
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			// Example: offset 1 with 56 dp columns makes the view 3 x 56 dp wide, which is the
			// centre column plus one blank each side.
			lp.width = itemWidth * (offset * 2 + 1);
			setLayoutParams(lp);
		}
		// Colours the centre column straight away instead of waiting for the first scroll.
		highlight(getScrollX());
	}

	/**
	 * position is the index in the caller's list, without the blank columns.
	 */
	public void setSeletion(final int position) {
		selectedIndex = position + offset;
		post(new Runnable() {
			@Override
			public void run() {
				// Posted so it runs after layout; scrolling to position * itemWidth puts item
				// position + offset in the centre.
				scrollTo(position * itemWidth, 0);
			}
		});
	}

	public int getSeletedIndex() {
		// Converts back to an index in the caller's list, without the blanks.
		return selectedIndex - offset;
	}

	public String getSeletedItem() {
		return items.get(selectedIndex);
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	private TextView createItemView(String item) {
		TextView view = new TextView(getContext());
		int width = DensityUtil.dipToPx(56);
		view.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setSingleLine(true);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setText(item);
		view.setGravity(Gravity.CENTER);
		int padding = DensityUtil.dipToPx(10);
		view.setPadding(0, padding, 0, padding);
		// All columns share one width, so the first one created sets itemWidth.
		if (itemWidth == 0) {
			itemWidth = width;
		}
		return view;
	}

	private void highlight(int scrollX) {
		if (itemWidth == 0 || items == null) {
			return;
		}
		// Uses the same nearest-column rounding as scrollChecker, so the coloured column is the
		// one a snap would select.
		int index = scrollX / itemWidth + offset;
		if (scrollX % itemWidth > itemWidth / 2) {
			index++;
		}
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView view = (TextView) container.getChildAt(i);
			view.setTextColor(getResources().getColor(i == index ? R.color.gray2 : R.color.gray4));
		}
		if (listener != null) {
			// Called on every scroll change, with the index counting the left blanks.
			listener.onScrolled(index);
		}
	}

	private void notifySelected() {
		// Guards against an index past the end before reading items.
		if (listener != null && items != null && selectedIndex < items.size()) {
			listener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		highlight(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Records the position now, so the first poll only snaps if the scroll has already
			// come to rest.
			scrollPosition = getScrollX();
			postDelayed(scrollChecker, 50);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void fling(int velocityX) {
		// Divides the fling speed by 3, so a flick travels a third as far and fast.
		super.fling(velocityX / 3);
	}
}
