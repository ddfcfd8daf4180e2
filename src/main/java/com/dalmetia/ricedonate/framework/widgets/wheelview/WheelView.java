/*
 * Draws its rows directly on a Canvas instead of using child views. currentItem sits at the
 * vertical centre, with visibleItems / 2 neighbours drawn above and below, all shifted by
 * dragOffset while a finger moves. Touch moves add up in dragOffset, and each full itemHeight
 * crossed turns the wheel one row through setCurrentItem, which clamps or wraps the index. Change
 * listeners hear only when a drag starts and ends; the chosen row is read afterwards with
 * getCurrentItem.
 */
package com.dalmetia.ricedonate.framework.widgets.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalmetia.ricedonate.framework.widgets.wheelview.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: shows visibleItems rows of its adapter around the current item, which
 * is drawn darker. Dragging up or down turns it one row per row height.
 */
public class WheelView extends View {

	private NumericWheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	private final List<OnWheelChangedListener> changeListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Twice the text size, fixed at construction; both row spacing and the preferred height use
	 * it.
	 */
	private final float itemHeight;
	private float lastY;
	/**
	 * Pixels dragged beyond the last whole-row step; after each move it lies strictly between
	 * -itemHeight and itemHeight.
	 */
	private float dragOffset;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				context.getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		itemHeight = textPaint.getTextSize() * 2;
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// Re-applies the current item so it is clamped or wrapped into the new adapter's range.
		setCurrentItem(currentItem);
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void addChangeListener(OnWheelChangedListener listener) {
		changeListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Out-of-range items wrap round on a cyclic wheel and stop at the ends otherwise. */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			// With no rows yet the index is only kept non-negative, and no redraw is requested.
			currentItem = Math.max(0, index);
			return;
		}
		if (cyclic) {
			// Java's % keeps the sign of the dividend, so -1 % 10 = -1; adding count and taking %
			// again gives 9.
			index = ((index % count) + count) % count;
		} else {
			// Example with 10 items: 12 becomes 9 and -3 becomes 0.
			index = Math.max(0, Math.min(count - 1, index));
		}
		if (index != currentItem) {
			currentItem = index;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// With no width limit the wheel asks for five times the text size.
			width = (int) (textPaint.getTextSize() * 5);
		}
		// Height for visibleItems rows; resolveSize then fits it within the parent's limit.
		int height = (int) (itemHeight * visibleItems);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		// With visibleItems 5, half is 2 and rows -2 to 2 are drawn around the centre.
		int half = visibleItems / 2;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				// A non-cyclic wheel leaves blank space past its ends instead of wrapping.
				continue;
			}
			textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Subtracting half of ascent + descent moves the baseline so that the middle of the
			// text sits on the row centre.
			float y = centerY + i * itemHeight + dragOffset - (textPaint.ascent() + textPaint.descent()) / 2;
			canvas.drawText(adapter.getItemText(index), x, y, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			// A new drag always starts from the row exactly centred.
			dragOffset = 0;
			for (OnWheelChangedListener listener : changeListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down shows earlier items, dragging up later ones.
			while (dragOffset >= itemHeight) {
				dragOffset -= itemHeight;
				// Example: a 70 px downward drag with itemHeight 64 steps back one item and leaves
				// dragOffset at 6.
				setCurrentItem(currentItem - 1);
			}
			while (dragOffset <= -itemHeight) {
				dragOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release, a leftover of more than half a row counts as one more step, so the wheel
			// settles on the nearest row.
			if (Math.abs(dragOffset) > itemHeight / 2) {
				setCurrentItem(currentItem + (dragOffset > 0 ? -1 : 1));
			}
			dragOffset = 0;
			invalidate();
			for (OnWheelChangedListener listener : changeListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		}
		// Always consumes the event, so the wheel receives the whole gesture.
		return true;
	}
}
