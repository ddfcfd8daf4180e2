/*
 * Draws a pie chart from a list of PieItem sectors, each a colour plus an angle, laid end to end
 * from startAngle. updateVisibleSlices trims the list so only the first fromAngle plus dAngle
 * degrees are drawn, cutting the last sector short. It then invalidates only the part of the view
 * that the changed arc can touch. onMeasure sets the arc bounds to the whole view and rebuilds
 * four overlapping quarter slices, whose corner points define those dirty rectangles; the centre
 * and dirty bounds live in static fields of PieSlice.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;


/**
 * 绘制饼状图类
 * 
 */
public class PieDiagramView extends View {
	/**
	 * Full sector list from setData; when visibleSectors is non-null, onDraw uses that trimmed
	 * prefix instead.
	 */
	private List sectors;
	private List visibleSectors;
	private int startAngle = 0;
	private Paint paint;
	private RectF bounds;
	private PieSliceList sliceList;

	public PieDiagramView(Context context) {
		super(context);
		sliceList = new PieSliceList((byte) 0);
		paint = new Paint();
		bounds = new RectF();
		initPaint();
	}

	public PieDiagramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sliceList = new PieSliceList((byte) 0);
		paint = new Paint();
		bounds = new RectF();
		initPaint();
	}

	/**
	 * Example: -30 becomes 330 and 725 becomes 5.
	 */
	private static int normalizeAngle(int angle) {
		int result = angle % 360;
		if (result < 0)
			result += 360;
		return result;
	}

	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		sectors = new ArrayList();
	}

	/**
	 * 更新可视的pie片段
	 * 
	 * @param fromAngle
	 *            показать пи прогресс от угла
	 * @param dAngle
	 */
	public final void updateVisibleSlices(int fromAngle, int dAngle) {
		// Example: sectors of 90 and 180 degrees with a total of 200 keep the 90-degree sector
		// plus a 110-degree piece in the second colour.
		int totalAngle = fromAngle + dAngle;
		List visible = new ArrayList<PieItem>();
		int i = 0;
		int remainAngle = totalAngle;
		while (i < sectors.size()) {
			if (((PieItem) sectors.get(i)).getAngle() <= remainAngle) {
				remainAngle -= ((PieItem) sectors.get(i)).getAngle();
				visible.add((PieItem) sectors.get(i));
				i++;
				continue;
			}

			// A total that ends exactly on a sector boundary adds no zero-width piece.
			if (remainAngle != 0)
				visible.add(new PieItem(((PieItem) sectors.get(i)).getColor(),
						remainAngle));
			break;
		}
		visibleSectors = visible;
		int normalizedStart = normalizeAngle(startAngle + fromAngle);
		// Adds four degrees of margin to the changed arc; any dAngle of 356 or more is capped at
		// 359 so the whole circle is covered.
		int dangle = dAngle + 4 >= 360 ? 359 : normalizeAngle(dAngle + 4);

		if (sliceList != null) {
			int centerX = PieSlice.centerX;
			int centerY = PieSlice.centerY;
			// The dirty rectangle starts as the single centre point, and includePoint widens it.
			PieSlice.dirtyRight = PieSlice.dirtyLeft = centerX;
			PieSlice.dirtyBottom = PieSlice.dirtyTop = centerY;
			// grow the dirty rect over each quarter the changed arc passes through
			for (int k = 0; k < sliceList.size(); k++) {
				PieSlice slice = sliceList.get(k);
				// Quarters overlap by two degrees at each end, so a start on a boundary matches
				// the first quarter in list order.
				if (normalizedStart >= slice.startAngle && normalizedStart <= slice.endAngle) {
					int leftAngle = normalizedStart - slice.startAngle + dangle;
					// Adds one quarter per 90 degrees of remaining arc by following next links;
					// e.g. start 10 with dangle 100 in the -2..92 quarter gives 112, which covers
					// two quarters.
					do {
						PieSlice.includePoint(slice.x1, slice.y1);
						PieSlice.includePoint(slice.x2, slice.y2);
						leftAngle -= 90;
						slice = slice.next;
					} while (leftAngle >= 0);
					break;
				}
			}
		} else {
			invalidate();
		}
		invalidate(PieSlice.dirtyLeft, PieSlice.dirtyTop, PieSlice.dirtyRight,
				PieSlice.dirtyBottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before updateVisibleSlices runs, or right after setData, the full list is drawn.
		List sticors = visibleSectors != null ? visibleSectors : sectors;
		if (sticors != null) {
			int startAngle = this.startAngle;
			for (int i = 0; i < sticors.size(); i++) {
				paint.setColor(((PieItem) sticors.get(i)).getColor());
				int sweepAngle = ((PieItem) sticors.get(i)).getAngle();
				// With useCenter true, each sector is a wedge to the centre; since bounds spans
				// the whole view, a non-square view gives an oval.
				canvas.drawArc(bounds, startAngle, sweepAngle, true, paint);
				startAngle += sweepAngle;
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		bounds.set(0.0F, 0.0F, width, height);
		// Corner points use half sizes plus one, so adjacent quarters overlap by a pixel.
		int halfWidth = width / 2;
		int halfHeight = height / 2;
		PieSlice.centerX = halfWidth;
		PieSlice.centerY = halfHeight;
		sliceList.clear();
		// Angles run clockwise from the right, as drawArc uses them: -2..92 is the lower-right
		// quarter, followed by lower-left, upper-left and upper-right.
		PieSlice pieslice = new PieSlice(-2, 92, width, halfHeight + 1, halfWidth + 1,
				height);
		PieSlice pieslice1 = new PieSlice(88, 182, halfWidth + 1, height,
				0, halfHeight + 1);
		PieSlice pieslice2 = new PieSlice(178, 272, 0, halfHeight + 1,
				halfWidth + 1, 0);
		PieSlice pieslice3 = new PieSlice(268, 362, halfWidth + 1, 0, width,
				halfHeight + 1);
		sliceList.add(pieslice);
		sliceList.add(pieslice1);
		sliceList.add(pieslice2);
		sliceList.add(pieslice3);
		setMeasuredDimension(width, height);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setData(List sticors) {
		// Clearing visibleSectors shows the whole new list on the next draw, until
		// updateVisibleSlices trims it again.
		visibleSectors = null;
		sectors = sticors;
	}

	/**
	 * Angle in degrees where the first sector begins; it is used by the next draw and by later
	 * dirty-rectangle calculations.
	 */
	public void setStartAngle(int angle) {
		startAngle = angle;
	}
}
