/*
 * Draws a step-count progress map: a winding track of 32 square cells, each owning a step range
 * and filled according to the current step, with count labels under five cells. onDraw first
 * builds the cells once, then works out marker positions for the user's step and a friend's step
 * from the cell bounds. Changed positions are reported through MeetChangeListener, and then the
 * start bitmap, the cells and the labels are painted. onMeasure derives cellWidth and the view
 * height from the available width. setStep and setFriendStep clamp their input to 1..MAX_STEP and
 * invalidate.
 */
package com.dalmetia.ricedonate.framework.widgets.chartbar;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class MoveMap extends View {
	/**
	 * These grid origin values are computed once, when the class loads, and every instance shares
	 * them.
	 */
	private static int gridTop = DensityUtil.dpToPx(58f);
	private static int gridLeft = DensityUtil.dpToPx(20f);
	private static int gridMargin = DensityUtil.dpToPx(20f);

	private int viewWidth;
	private int viewHeight;
	private int cellWidth = 0;
	/**
	 * The column pitch is cellWidth + cellGap; rows are stepped by the same dpToPx(6f) gap, so the
	 * grid pitch is equal both ways.
	 */
	private int cellGap = DensityUtil.dpToPx(6f);

	/**
	 * The step shown until setStep is called; 1563 falls in the 1500–1750 cell.
	 */
	private int step = 1563;
	private int friendStep = 0;

	/**
	 * These are the last reported positions; new ones are compared against them so the listener
	 * fires only on a change.
	 */
	public int markerX;
	public int markerY;
	public int friendX;
	public int friendY;

	/**
	 * Equals the upper end of the last cell's range, (31 - 5) * 1000; both setters clamp to it.
	 */
	public static int MAX_STEP = 26000;

	private MeetChangeListener meetChangeListener;
	private List<Milestone> milestones = new ArrayList<Milestone>();
	private Paint paint = new Paint();
	private boolean initialized = false;

	public MoveMap(Context context) {
		super(context);
	}

	public MoveMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoveMap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Picks the first cell whose maxStep is at least step, so a step on a boundary stays in the
	 * lower cell: 2000 maps to the 1750–2000 cell. x is the cell centre minus dpToPx(31f), clamped
	 * between dpToPx(6f) and viewWidth - dpToPx(71f); y is not clamped. The listener hears only
	 * real changes, and the stored position is updated after the listener call.
	 */
	private void updateMarkerPosition() {
		int x = 0;
		int y = 0;

		for (int i = 0; i < milestones.size(); i++) {
			if (step > milestones.get(i).maxStep) {
				continue;
			}

			x = (int) (milestones.get(i).bounds.left + cellWidth / 2 - DensityUtil
					.dpToPx(31f));
			y = (int) (milestones.get(i).bounds.top + cellWidth / 2 - DensityUtil
					.dpToPx(62f));
			break;
		}

		if (x < DensityUtil.dpToPx(6f)) {
			x = DensityUtil.dpToPx(6f);
		}
		if (x > viewWidth - DensityUtil.dpToPx(71f)) {
			x = viewWidth - DensityUtil.dpToPx(71f);
		}

		if (x != markerX || y != markerY) {
			if (meetChangeListener != null) {
				meetChangeListener.onStepPosition(x, y);
			}
		}
		markerY = y;
		markerX = x;
	}

	/**
	 * Works like the marker, but the strict comparison puts a friend at exactly 2000 in the
	 * 2000–3000 cell, and y is the cell top minus dpToPx(60f). The early return covers only the
	 * initial friendStep of 0, because setFriendStep never stores less than 1.
	 */
	private void updateFriendPosition() {

		if (friendStep < 1)
			return;

		int x = 0;
		int y = 0;

		for (int i = 0; i < milestones.size(); i++) {
			if (friendStep >= milestones.get(i).maxStep) {
				continue;
			}

			x = (int) (milestones.get(i).bounds.left + cellWidth / 2 - DensityUtil
					.dpToPx(31f));
			y = (int) (milestones.get(i).bounds.top - DensityUtil.dpToPx(60f));
			break;
		}

		if (x < DensityUtil.dpToPx(6f)) {
			x = DensityUtil.dpToPx(6f);
		}
		if (x > viewWidth - DensityUtil.dpToPx(71f)) {
			x = viewWidth - DensityUtil.dpToPx(71f);
		}

		if (x != friendX || y != friendY) {
			if (meetChangeListener != null) {
				meetChangeListener.onFriendPosition(x, y);
			}
		}
		friendY = y;
		friendX = x;
	}

	/**
	 * Builds the 32 cells in track order: row 0 columns 1 to 9, column 10 for rows 1 and 2, row 3
	 * from column 9 back to 1, column 0 for rows 4 and 5, then row 6 columns 1 to 10. The
	 * initialized flag means bounds are built from whatever cellWidth holds on the first draw and
	 * are not rebuilt afterwards.
	 */
	private void initMilestones() {
		if (initialized) {
			// do nothing
			return;
		}

		// Falls back to the current width, with the same formula as onMeasure, when cellWidth has
		// not been set yet.
		if (cellWidth == 0) {
			cellWidth = (getWidth() - DensityUtil.dpToPx(100f)) / 11;
		}
		Milestone milestone = new Milestone();
		for (int i = 0; i < 8; i++) {
			milestone = new Milestone();
			// The first eight cells cover 250 steps each, spanning 0–2000.
			milestone.minStep = i * 250;
			milestone.maxStep = (i + 1) * 250;
			milestone.bounds.top = gridTop;
			milestone.bounds.left = gridLeft + (1 + i) * (cellGap + cellWidth);
			milestones.add(milestone);
		}

		milestone = new Milestone();
		milestone.bounds.top = gridTop;
		milestone.bounds.left = gridLeft + 9 * (cellGap + cellWidth);
		milestones.add(milestone);

		milestone = new Milestone();
		milestone.bounds.top = gridTop + cellWidth + DensityUtil.dpToPx(6f);
		milestone.bounds.left = gridLeft + 10 * (cellGap + cellWidth);
		milestones.add(milestone);

		milestone = new Milestone();
		milestone.bounds.top = gridTop + cellWidth * 2 + DensityUtil.dpToPx(12f);
		milestone.bounds.left = gridLeft + 10 * (cellGap + cellWidth);
		milestones.add(milestone);

		for (int i = 0; i < 9; i++) {
			milestone = new Milestone();
			milestone.bounds.top = gridTop + cellWidth * 3 + DensityUtil.dpToPx(18f);
			milestone.bounds.left = gridLeft + (9 - i) * (cellGap + cellWidth);
			milestones.add(milestone);
		}

		milestone = new Milestone();
		milestone.bounds.top = gridTop + cellWidth * 4 + DensityUtil.dpToPx(24f);
		milestone.bounds.left = gridLeft + 0 * (cellGap + cellWidth);
		milestones.add(milestone);

		milestone = new Milestone();
		milestone.bounds.top = gridTop + cellWidth * 5 + DensityUtil.dpToPx(30f);
		milestone.bounds.left = gridLeft + 0 * (cellGap + cellWidth);
		milestones.add(milestone);

		for (int i = 0; i < 10; i++) {
			milestone = new Milestone();
			milestone.bounds.top = gridTop + cellWidth * 6 + DensityUtil.dpToPx(36f);
			milestone.bounds.left = gridLeft + (1 + i) * (cellGap + cellWidth);
			milestones.add(milestone);
		}

		for (int i = 0; i < milestones.size(); i++) {
			milestones.get(i).bounds.bottom = milestones.get(i).bounds.top
					+ cellWidth;
			milestones.get(i).bounds.right = milestones.get(i).bounds.left
					+ cellWidth;
			// 前8格已在上面设置步数区间
			if (i >= 8) {
				// From index 8 on, each cell covers 1000 steps: index 8 is 2000–3000 and index 31
				// is 25000–26000, which meets MAX_STEP.
				milestones.get(i).minStep = (i - 6) * 1000;
				milestones.get(i).maxStep = (i - 5) * 1000;
			}
		}

		initialized = true;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Order matters here: the cells must exist before the marker positions are looked up from
		// their bounds.
		initMilestones();

		updateMarkerPosition();
		updateFriendPosition();

		canvas.drawBitmap(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.move_map_start), DensityUtil.dpToPx(8f),
				DensityUtil.dpToPx(27f) + cellWidth / 2, null);

		for (int i = 0; i < milestones.size(); i++) {
			Milestone milestone = milestones.get(i);

			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			// Cells not yet reached are white1 and finished cells are solid blue1. The current
			// cell is blue1 with alpha proportional to progress through its range: step 1563 in
			// 1500–1750 gives 255*63/250 = 64 with integer division.
			if (step < milestone.minStep) {
				paint.setColor(getResources().getColor(R.color.white1));
			} else if (step >= milestone.maxStep) {
				paint.setColor(getResources().getColor(R.color.blue1));
			} else {
				paint.setColor(getResources().getColor(R.color.blue1));
				int alpha = 255 * (step - milestone.minStep)
						/ (milestone.maxStep - milestone.minStep);
				paint.setAlpha(alpha);
			}
			canvas.drawRoundRect(milestone.bounds, DensityUtil.dpToPx(3f),
					DensityUtil.dpToPx(3f), paint);

			// 画空心蓝边
			paint.setColor(getResources().getColor(R.color.blue1));
			paint.setStrokeWidth(DensityUtil.dpToPx(2f));
			paint.setStyle(Paint.Style.STROKE);
			// Alpha is reset to opaque so the outline is drawn at full strength even after a
			// partly transparent fill.
			paint.setAlpha(255);
			canvas.drawRoundRect(milestone.bounds, DensityUtil.dpToPx(3f),
					DensityUtil.dpToPx(3f), paint);
		}

		// 写里程碑刻度
		paint = new Paint();
		// The field paint is replaced here by a centred text paint; the next onDraw reuses it for
		// the cells after setting style and colour again.
		paint.setColor(getResources().getColor(R.color.blue2));
		paint.setTextSize(DensityUtil.dpToPx(12f));
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);

		// Each label sits under the cell whose range ends at that count, centred on its column: 2k
		// under index 7, 8k and 14k under indexes 13 and 19 on row 3, and 20k and 26k under
		// indexes 25 and 31 on row 6.
		canvas.drawText("2k", gridLeft + 8 * (cellGap + cellWidth) + cellWidth
				/ 2, gridTop + cellWidth + DensityUtil.dpToPx(4f) + paint.getTextSize(),
				paint);
		canvas.drawText("8k", gridLeft + 7 * (cellGap + cellWidth) + cellWidth
				/ 2, gridTop + cellWidth * 4 + DensityUtil.dpToPx(22f)
				+ paint.getTextSize(), paint);
		canvas.drawText("14k", gridLeft + 1 * (cellGap + cellWidth) + cellWidth
				/ 2, gridTop + cellWidth * 4 + DensityUtil.dpToPx(22f)
				+ paint.getTextSize(), paint);
		canvas.drawText("20k", gridLeft + 4 * (cellGap + cellWidth) + cellWidth
				/ 2, gridTop + cellWidth * 7 + DensityUtil.dpToPx(40f)
				+ paint.getTextSize(), paint);
		canvas.drawText("26k", gridLeft + 10 * (cellGap + cellWidth) + cellWidth
				/ 2, gridTop + cellWidth * 7 + DensityUtil.dpToPx(40f)
				+ paint.getTextSize(), paint);
		paint.setColor(getResources().getColor(R.color.blue1));
		paint.setTextSize(DensityUtil.dpToPx(10f));
		// Two captions in a smaller size and blue1, placed below the 2k and 20k labels.
		canvas.drawText("最低兑米步数", gridLeft + 8 * (cellGap + cellWidth)
				+ cellWidth / 2, gridTop + cellWidth + DensityUtil.dpToPx(18f)
				+ paint.getTextSize(), paint);
		canvas.drawText("最高兑米步数", gridLeft + 4 * (cellGap + cellWidth)
				+ cellWidth / 2, gridTop + cellWidth * 7 + DensityUtil.dpToPx(54f)
				+ paint.getTextSize(), paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only the width spec is used; the height is computed below from cellWidth.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		cellWidth = (viewWidth - DensityUtil.dpToPx(100f)) / 11;
		// The height is seven rows of cellWidth plus fixed space for gaps, labels and the area
		// above the grid; cellWidth splits the width minus dpToPx(100f) into 11 columns, numbered
		// 0 to 10.
		viewHeight = cellWidth * 7 + DensityUtil.dpToPx(152f);

		viewWidth += 0.5f;
		viewHeight += 0.5f;
		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * Clamps to 1..MAX_STEP and redraws; the position update and any listener call happen in the
	 * next onDraw.
	 */
	public void setFriendStep(int step) {
		friendStep = step;
		if (friendStep > MAX_STEP) {
			friendStep = MAX_STEP;
		}
		if (friendStep < 1) {
			friendStep = 1;
		}
		invalidate();
	}

	/**
	 * Uses the same clamping as setFriendStep; the marker moves and the listener fires only when
	 * the view next draws.
	 */
	public void setStep(int step) {
		this.step = step;
		if (this.step > MAX_STEP) {
			this.step = MAX_STEP;
		}
		if (this.step < 1) {
			this.step = 1;
		}
		invalidate();
	}

	/**
	 * One track cell: its drawn bounds and the step range it fills across, from minStep up to
	 * maxStep.
	 */
	private class Milestone {
		public RectF bounds = new RectF();
		public int minStep = 0;
		public int maxStep = 0;
	}

	public void setmeetChangeListener(MeetChangeListener listener) {
		meetChangeListener = listener;
	}

	/**
	 * Receives marker coordinates in view pixels from onDraw whenever a computed position changes.
	 */
	public interface MeetChangeListener {
		public void onStepPosition(int x, int y);

		public void onFriendPosition(int x, int y);
	}
}
