/*
 * Displays a bitmap through a matrix built in two parts. baseMatrix fits and centres the bitmap in
 * the view, and suppMatrix holds any zoom or pan applied on top of that. getImageViewMatrix joins
 * them into displayMatrix, which is what setImageMatrix receives. Fitting needs the view size, so
 * the base matrix is rebuilt on every layout and each highlight is given the new image matrix,
 * keeping its box on the same picture pixels. On touch-down the first highlight that is hit
 * captures the drag, and it then receives each move as a change from the previous event until the
 * finger lifts.
 */
package com.dalmetia.ricedonate.framework.widgets.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the picture being cropped, fitted into the view, with the crop boxes
 * (CropHighlightView) drawn over it. Dragging inside a box moves it, dragging its edge resizes it.
 */
public class CropImageView extends ImageView {

	/**
	 * Drawn in list order over the picture; on touch-down the earliest one hit wins.
	 */
	private final ArrayList<CropHighlightView> highlightViews = new ArrayList<CropHighlightView>();
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale, so reading the matrix allocates nothing.
	 */
	private final float[] matrixValues = new float[9];
	private Bitmap bitmap;
	private Context context;

	/**
	 * Set on touch-down to the grabbed highlight, and motionEdge to the code its getHit returned;
	 * while null, moves are ignored.
	 */
	private CropHighlightView motionHighlightView;
	private int motionEdge;
	/**
	 * Pointer position of the previous event, so each move passes only the change since then.
	 */
	private float lastX;
	private float lastY;

	public CropImageView(Context context) {
		super(context);
		// MATRIX scale type makes the view draw with the matrix set here instead of fitting the
		// image itself.
		setScaleType(ScaleType.MATRIX);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Shows the bitmap fitted into the view; with resetSupp any zoom is dropped as well.
	 */
	public void setImageBitmap(Bitmap bm, boolean resetSupp) {
		bitmap = bm;
		super.setImageBitmap(bm);
		// Reset first because fitBaseMatrix post-multiplies onto whatever the matrix already
		// holds.
		baseMatrix.reset();
		if (bm != null) {
			fitBaseMatrix(bm, baseMatrix);
		}
		if (resetSupp) {
			suppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (bitmap != null) {
			baseMatrix.reset();
			fitBaseMatrix(bitmap, baseMatrix);
			setImageMatrix(getImageViewMatrix());
			for (CropHighlightView hv : highlightViews) {
				hv.setMatrix(getImageMatrix());
			}
		}
	}

	private void fitBaseMatrix(Bitmap bm, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		// Before the first layout the size is 0; the matrix is left as it is and onLayout fits it
		// once the size is known.
		if (viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float w = bm.getWidth();
		float h = bm.getHeight();
		// The smaller ratio keeps the whole bitmap inside: a 400x200 bitmap in a 200x300 view gets
		// min(0.5, 1.5) = 0.5, becomes 200x100, and is shifted down (300 - 100) / 2 = 100.
		float scale = Math.min(viewWidth / w, viewHeight / h);
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	private Matrix getImageViewMatrix() {
		// The same instance is overwritten on every call, so a caller holding the result sees it
		// change.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/** The zoom on top of the fitted picture; 1 when not zoomed. */
	public float getScale() {
		suppMatrix.getValues(matrixValues);
		// Reads the x scale entry alone, which equals the zoom only while suppMatrix holds no
		// rotation or skew.
		return matrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Moves the picture so that it is centred on the asked axes (or stuck to the edge when larger
	 * than the view).
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (bitmap == null) {
			return;
		}
		// Maps the bitmap's own bounds to view coordinates to see where the picture now lies.
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float deltaX = 0;
		float deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			if (rect.height() < viewHeight) {
				// Example: a 300 px high view and a picture 100 high with its top at 20 give (300
				// - 100) / 2 - 20 = 80, moving the top to 100.
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth) {
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		// The shift is stored in suppMatrix, so it survives the next rebuild of baseMatrix.
		suppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	public void addHighlightView(CropHighlightView hv) {
		highlightViews.add(hv);
		invalidate();
	}

	public ArrayList<CropHighlightView> getHighlightViews() {
		return highlightViews;
	}

	/** Lets go of the picture shown; the caller recycles its own copy. */
	public void recycle() {
		// Clears the drawable as well as the field, so the view no longer draws the bitmap.
		super.setImageBitmap(null);
		bitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The picture is drawn first, so the boxes appear on top of it.
		super.onDraw(canvas);
		for (CropHighlightView hv : highlightViews) {
			hv.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			for (CropHighlightView hv : highlightViews) {
				// GROW_NONE means this box was missed; any other value says which part was
				// grabbed.
				int edge = hv.getHit(event.getX(), event.getY());
				if (edge != CropHighlightView.GROW_NONE) {
					motionEdge = edge;
					motionHighlightView = hv;
					lastX = event.getX();
					lastY = event.getY();
					// This break leaves only the for loop; the break below ends the case.
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (motionHighlightView != null) {
				// Passes the change since the last event, not the total distance from touch-down.
				motionHighlightView.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Ends the drag; later moves without a new touch-down do nothing.
			motionHighlightView = null;
			break;
		}
		// Always consumes the event, so this view keeps getting the rest of the gesture even when
		// no box was hit.
		return true;
	}
}
