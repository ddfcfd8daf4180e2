/*
 * setup must run first. It copies the image matrix, keeps the picture bounds and the crop box, and
 * derives drawRect and the aspect ratio; until then matrix is null, and draw and getHit do
 * nothing. Touch handling takes two calls. getHit maps a view point to edge bits or MOVE.
 * handleMotion takes that value with a view-space delta, converts it to picture pixels and moves
 * or grows cropRect, kept inside imageRect. drawRect is the view-space copy of cropRect and is
 * recomputed after each change to the box or the matrix. cropRect is the caller's RectF, kept by
 * reference, so the caller's rectangle changes with it.
 */
package com.dalmetia.ricedonate.framework.widgets.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One crop box over a CropImageView. The box is kept in picture coordinates (cropRect) and drawn
 * through the view's image matrix; everything outside it is dimmed.
 */
public class CropHighlightView {

	/**
	 * These are bit flags combined with OR. GROW_NONE is 1, not 0, so an edge hit also carries
	 * that bit. For example, the left edge gives 1|2 = 3, while MOVE is assigned on its own as 32.
	 */
	static final int GROW_NONE = 1;
	static final int GROW_LEFT_EDGE = (1 << 1);
	static final int GROW_RIGHT_EDGE = (1 << 2);
	static final int GROW_TOP_EDGE = (1 << 3);
	static final int GROW_BOTTOM_EDGE = (1 << 4);
	static final int MOVE = (1 << 5);

	/**
	 * How many view pixels a touch may be from an edge and still grab it.
	 */
	private static final float HYSTERESIS = 20F;
	/**
	 * In picture pixels. A resize that would make either side smaller is dropped whole.
	 */
	private static final float MIN_SIZE = 25F;

	private final CropImageView view;
	private Matrix matrix;
	private Rect imageRect;
	private RectF cropRect;
	private Rect drawRect;
	private boolean circle;
	private boolean maintainAspectRatio;
	private float initialAspectRatio;
	private boolean focused;

	private final Paint focusPaint = new Paint();
	private final Paint noFocusPaint = new Paint();
	private final Paint outlinePaint = new Paint();

	public CropHighlightView(CropImageView view) {
		this.view = view;
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		// The matrix is copied, so later changes to the caller's matrix do not move the box until
		// setMatrix.
		this.matrix = new Matrix(m);
		this.imageRect = imageRect;
		this.cropRect = cropRect;
		this.circle = circle;
		this.maintainAspectRatio = maintainAspectRatio;
		this.initialAspectRatio = cropRect.width() / cropRect.height();
		drawRect = computeLayout();

		// Both fills use the same dim colour; only the outline colour shows focus.
		focusPaint.setARGB(125, 50, 50, 50);
		noFocusPaint.setARGB(125, 50, 50, 50);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
	}

	void setMatrix(Matrix m) {
		// Before setup, a new matrix is ignored.
		if (matrix != null) {
			matrix = new Matrix(m);
			drawRect = computeLayout();
		}
	}

	public void setFocus(boolean focus) {
		focused = focus;
	}

	/** The box in picture pixels. */
	public Rect getCropRect() {
		// The values are truncated, so 10.7 becomes 10.
		return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
	}

	private Rect computeLayout() {
		RectF r = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
		matrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	void draw(Canvas canvas) {
		if (matrix == null) {
			return;
		}
		canvas.save();
		Path path = new Path();
		Rect viewDrawingRect = new Rect();
		view.getDrawingRect(viewDrawingRect);
		if (circle) {
			path.addCircle(drawRect.left + drawRect.width() / 2F, drawRect.top + drawRect.height() / 2F,
					drawRect.width() / 2F, Path.Direction.CW);
		} else {
			path.addRect(new RectF(drawRect), Path.Direction.CW);
		}
		outlinePaint.setColor(focused ? 0xFFFF8A00 : Color.WHITE);
		// Clipping out the box limits the dim fill to the area outside it. restore lifts the clip
		// before the outline is drawn, so the outline lands on the edge itself.
		canvas.clipOutPath(path);
		canvas.drawRect(viewDrawingRect, focused ? focusPaint : noFocusPaint);
		canvas.restore();
		canvas.drawPath(path, outlinePaint);
	}

	/** Which edges (or the inside) of the box the point touches. */
	int getHit(float x, float y) {
		if (matrix == null) {
			return GROW_NONE;
		}
		Rect r = computeLayout();
		int retval = GROW_NONE;
		// The range is widened by HYSTERESIS, so a touch just outside a corner still counts for
		// both edges.
		boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
		boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
		// For example, with a box of 100,100,300,300, a touch at (110, 105) is near the left and
		// top edges and gives 1|2|8 = 11. A touch at (200, 200) matches no edge and becomes MOVE.
		if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
			retval |= GROW_LEFT_EDGE;
		}
		if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
			retval |= GROW_RIGHT_EDGE;
		}
		if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
			retval |= GROW_TOP_EDGE;
		}
		if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
			retval |= GROW_BOTTOM_EDGE;
		}
		// MOVE is chosen only when no edge matched and the point lies inside the box.
		if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
			retval = MOVE;
		}
		return retval;
	}

	/** Moves or resizes the box by a finger movement given in view pixels. */
	void handleMotion(int edge, float dx, float dy) {
		if (edge == GROW_NONE || drawRect == null) {
			return;
		}
		// View pixels to picture pixels.
		float xScale = cropRect.width() / Math.max(1, drawRect.width());
		float yScale = cropRect.height() / Math.max(1, drawRect.height());
		if (edge == MOVE) {
			moveBy(dx * xScale, dy * yScale);
		} else {
			// A hit on only a top or bottom edge ignores sideways motion, and the reverse below.
			if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
				dx = 0;
			}
			if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
				dy = 0;
			}
			// The sign makes outward drags grow the box. Dragging the left edge by -10 view pixels
			// with xScale 2 gives dx 20, which widens the box by 20 on each side, around its
			// centre.
			dx = dx * xScale * ((edge & GROW_LEFT_EDGE) != 0 ? -1 : 1);
			dy = dy * yScale * ((edge & GROW_TOP_EDGE) != 0 ? -1 : 1);
			growBy(dx, dy);
		}
		drawRect = computeLayout();
	}

	private void moveBy(float dx, float dy) {
		cropRect.offset(dx, dy);
		// The box is pushed back inside: first right or down if it passed the left or top, then
		// left or up if it passed the right or bottom. A box larger than the image ends flush with
		// the right and bottom.
		cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
		cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
	}

	private void growBy(float dx, float dy) {
		if (maintainAspectRatio) {
			if (dx != 0) {
				// The ratio follows the axis that changed, and dx wins when both are non-zero.
				dy = dx / initialAspectRatio;
			} else if (dy != 0) {
				dx = dy * initialAspectRatio;
			}
		}
		RectF r = new RectF(cropRect);
		// Growth is capped so the box never gets wider than the image. For example, an image 800
		// wide and a box 700 wide turn a dx of 100 into 50.
		if (dx > 0F && r.width() + 2 * dx > imageRect.width()) {
			dx = (imageRect.width() - r.width()) / 2F;
			if (maintainAspectRatio) {
				dy = dx / initialAspectRatio;
			}
		}
		if (dy > 0F && r.height() + 2 * dy > imageRect.height()) {
			dy = (imageRect.height() - r.height()) / 2F;
			if (maintainAspectRatio) {
				dx = dy * initialAspectRatio;
			}
		}
		// A negative inset grows each side by dx and dy; negative values shrink the box.
		r.inset(-dx, -dy);
		// A change that leaves a side under MIN_SIZE is dropped, and the box stays as it was.
		if (r.width() < MIN_SIZE || r.height() < MIN_SIZE) {
			return;
		}
		// Growing around the centre can cross an image edge. Width was capped above, so for growth
		// one shift per axis brings the box back inside.
		if (r.left < imageRect.left) {
			r.offset(imageRect.left - r.left, 0F);
		} else if (r.right > imageRect.right) {
			r.offset(-(r.right - imageRect.right), 0F);
		}
		if (r.top < imageRect.top) {
			r.offset(0F, imageRect.top - r.top);
		} else if (r.bottom > imageRect.bottom) {
			r.offset(0F, -(r.bottom - imageRect.bottom));
		}
		// The result is written into the RectF passed to setup, not a new object.
		cropRect.set(r);
	}
}
