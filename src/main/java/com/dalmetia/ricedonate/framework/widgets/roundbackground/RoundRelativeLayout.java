/*
 * Draws a rounded background for a RelativeLayout in onDraw, beneath its children. The layers are,
 * in order, a filled rounded rectangle in a colour or an optional gradient, then an optional inset
 * stroke, then an optional shadowed rectangle. Values come from styled attributes at construction
 * and can be changed through the public fields and setters. The setters call invalidate so the
 * next draw picks them up.
 */
package com.dalmetia.ricedonate.framework.widgets.roundbackground;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;

public class RoundRelativeLayout extends RelativeLayout {
	
	public float cornerRadius = 0;
	private float aspectRatio = 0; // height / width
	public boolean roundTop = false; 
	public boolean roundLeft = false;
	public boolean roundRight = false;
	public boolean roundBottom = false;
	
	public int roundColor = R.color.white0; // fill内侧颜色
	
	public float strokeWidth = 0;
	public int strokeColor = R.color.white0;
	
	public float shadowRadius = 0;
	public int shadowColor = R.color.white0;
	
	public Context context;
	public LinearGradient gradient;
	
	public RoundRelativeLayout(Context context) {
        this(context, null);
    }
	
	public RoundRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.context = context;

        // Reads the styled attributes, then recycles the array as TypedArray requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRelativeLayout, defStyle, 0);
        readAttributes(a);
        a.recycle();
        // ViewGroups skip onDraw by default; this turns drawing back on so the background appears.
        setWillNotDraw(false);
	}
	
	/**
	 * The gradient runs left to right across the width measured at call time, so before
	 * measurement it spans 0 px. Once set, its shader takes over the fill from roundColor.
	 */
	public void setGradient(int startColor, int endColor){
		gradient= new LinearGradient(0, 0, 0 + getMeasuredWidth(), 0,
				startColor, endColor, Shader.TileMode.CLAMP);
		
		invalidate();
	}

	public void readAttributes(TypedArray a) {
        // Reads attributes by position 0 to 10, so the order of the RoundRelativeLayout styleable
        // must match these indices. Corner radius defaults to 3 dp, other dimensions to 0, and
        // colours to white0.
        aspectRatio = a.getFloat(0, 0);
        
		cornerRadius = a.getDimension(1,
				DensityUtil.dp2px(3.0f));
		roundTop = a.getBoolean(2, false);
		roundLeft = a.getBoolean(3, false);
		roundRight = a.getBoolean(4, false);
		roundBottom = a.getBoolean(5, false);
		
		roundColor = a.getColor(6,
				context.getResources().getColor(R.color.white0));

		strokeWidth = a.getDimension(7, 0);
		strokeColor = a.getColor(8,
				context.getResources().getColor(R.color.white0));
		
		shadowRadius = a.getDimension(9, 0);
		shadowColor = a.getColor(10,
				context.getResources().getColor(R.color.white0));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		// A non-zero ratio replaces the measured height, e.g. width 300 with ratio 0.5 draws 150
		// px tall.
		if(aspectRatio != 0){
			height = (int) (width * aspectRatio);
		}
		
		float cornerRadius = this.cornerRadius;

		/** Fill */
		Paint paint = new Paint();
		RectF rect1 = new RectF();
		paint.setAntiAlias(true);
		
		// Each set flag pushes one edge of the fill rectangle out by cornerRadius past the view
		// bounds, so the rounding on that edge falls outside the view.
		int dataTop = roundTop ? (int)cornerRadius : 0;
		int dataLeft = roundLeft ? (int)cornerRadius : 0;
		int dataRight = roundRight ? (int)cornerRadius : 0;
		int dataBottom = roundBottom ? (int)cornerRadius : 0;
		
		rect1 = new RectF(0 - dataBottom, 0 - dataLeft, width + dataRight, height + dataTop);

		paint.setColor(roundColor);
		if(gradient != null){
			paint.setShader(gradient);
		}

		if (strokeWidth != 0) {
			// With a stroke, the fill uses a radius 1 dp larger than the stroke's.
			canvas.drawRoundRect(rect1, cornerRadius + DensityUtil.dp2px(1.0f), cornerRadius + DensityUtil.dp2px(1.0f), paint);
		} else {
			canvas.drawRoundRect(rect1, cornerRadius, cornerRadius, paint);
		}

		/** Stroke */
		if (strokeWidth != 0) {
			
			// Strokes are centred on the path, so insetting by half the width keeps the whole line
			// inside the view; a 4 px stroke is inset 2 px.
			rect1 = new RectF(strokeWidth / 2, strokeWidth / 2,
					width - (strokeWidth / 2), height - (strokeWidth / 2));

			paint.setColor(strokeColor);
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			
			canvas.drawRoundRect(rect1, cornerRadius, cornerRadius, paint);
		}

		/** SHADOW */
		
		if(shadowRadius != 0){
			paint.setColor(context.getResources().getColor(R.color.white0));
			
			// The shadow blurs by shadowRadius around a rectangle inset by the same amount, which
			// keeps the blur within the view.
			paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
			
			rect1 = new RectF(shadowRadius, shadowRadius,
					width - shadowRadius, height - shadowRadius);
			
			// A software layer is used so that setShadowLayer on a shape is rendered; hardware
			// acceleration on older Android versions draws it only for text.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			canvas.drawRoundRect(rect1, cornerRadius, cornerRadius, paint);
			
		}
	}

	/**
	 * Takes a colour value, not a resource ID, and redraws.
	 */
	public void setRoundColor(int imgColor) {
		roundColor = imgColor;
		invalidate();
	}
	
	/**
	 * Same effect as setStrokeColor.
	 */
	public void setStroke(int strokeColor) {
		this.strokeColor = strokeColor;
		invalidate();
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		invalidate();
	}
	
}
