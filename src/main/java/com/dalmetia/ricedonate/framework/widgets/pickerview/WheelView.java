/*
 * Stacks one TextView per item in a vertical LinearLayout inside a ScrollView and reads the
 * selection from scrollY. The row is scrollY / itemHeight, rounded to the nearest row, plus
 * offset. onScrollChanged recolours the centred row on every change and calls onScrolled. When a
 * touch ends, scrollChecker checks every 50 ms until scrollY holds still, then smooth-scrolls to
 * the row boundary and calls onSelected. Row height comes from measuring the first row, so
 * setOffset must come before setItems, and setItems before setSeletion.
 */
package com.dalmetia.ricedonate.framework.widgets.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: offset blank rows above and below the items, the middle row is the
 * selection. Indices given to the listener count the blank rows at the top (list index + offset).
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);

		void onScrolled(int selectedIndex);
	}

	/**
	 * Number of blank rows above and below the items; the view's height is set to 2 * offset + 1
	 * rows.
	 */
	int offset = 1;
	List<String> items;
	/**
	 * Index into items, counting the top blanks; 1 is the first real item when offset is 1.
	 */
	int selectedIndex = 1;
	/**
	 * Pixel height of one row, measured from the first row created; every row has the same text
	 * size and padding, so one measurement serves all.
	 */
	int itemHeight = 0;
	/**
	 * Last scrollY seen by scrollChecker; a poll that finds the same value treats the scroll as
	 * stopped.
	 */
	int scrollPosition;
	private LinearLayout container;
	private OnWheelViewListener listener;
	private Runnable scrollChecker;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container);

		// Once the scroll stops, snaps to the nearest row and reports it.
		scrollChecker = new Runnable() {
			public void run() {
				int newPosition = getScrollY();
				if (scrollPosition != newPosition) {
					scrollPosition = newPosition;
					// Still moving: check again in 50 ms.
					postDelayed(scrollChecker, 50);
					return;
				}
				if (itemHeight == 0) {
					return;
				}
				// Example: itemHeight 100 and scrollY 240 give quotient 2 and remainder 40, which
				// is not above 50, so the view snaps back to 200 and selectedIndex becomes 2 +
				// offset.
				int remainder = scrollPosition % itemHeight;
				int quotient = scrollPosition / itemHeight;
				if (remainder > itemHeight / 2) {
					quotient++;
				}
				smoothScrollTo(0, quotient * itemHeight);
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
	 * Adds the blank rows to the list given, then shows the rows.
	 */
	public void setItems(List<String> list) {
		// A fresh list on each call replaces any earlier items.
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
			// With offset 2 the view is 5 rows high, and the middle row is the selection.
			lp.height = itemHeight * (offset * 2 + 1);
			setLayoutParams(lp);
		}
		// Colours the centre row at once rather than on the first scroll.
		highlight(getScrollY());
	}

	/**
	 * position is the index in the caller's list, without the blank rows.
	 */
	public void setSeletion(final int position) {
		selectedIndex = position + offset;
		post(new Runnable() {
			@Override
			public void run() {
				// Deferred with post so that layout and itemHeight exist; scrolling to position *
				// itemHeight centres item position + offset.
				scrollTo(0, position * itemHeight);
			}
		});
	}

	public int getSeletedIndex() {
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
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setSingleLine(true);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setText(item);
		view.setGravity(Gravity.CENTER);
		int padding = DensityUtil.dipToPx(15);
		view.setPadding(padding, padding, padding, padding);
		if (itemHeight == 0) {
			// Measured here because the row is not laid out yet; the result includes the 15 dp top
			// and bottom padding.
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			itemHeight = view.getMeasuredHeight();
		}
		return view;
	}

	private void highlight(int scrollY) {
		if (itemHeight == 0 || items == null) {
			return;
		}
		// Same rounding as scrollChecker, so the coloured row matches the one a snap would choose.
		int index = scrollY / itemHeight + offset;
		if (scrollY % itemHeight > itemHeight / 2) {
			index++;
		}
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView view = (TextView) container.getChildAt(i);
			view.setTextColor(getResources().getColor(i == index ? R.color.gray2 : R.color.gray4));
		}
		if (listener != null) {
			listener.onScrolled(index);
		}
	}

	private void notifySelected() {
		if (listener != null && items != null && selectedIndex < items.size()) {
			// Reports the index counting the top blanks, together with that row's text.
			listener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// t is the new vertical scroll position.
		highlight(t);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Records where the touch ended, so the first poll can tell whether the scroll is
			// still running.
			scrollPosition = getScrollY();
			postDelayed(scrollChecker, 50);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void fling(int velocityY) {
		// A third of the fling speed, so a flick turns the wheel a shorter way.
		super.fling(velocityY / 3);
	}
}
