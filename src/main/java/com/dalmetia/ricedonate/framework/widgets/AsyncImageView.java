/*
 * Shows an image fetched by URL in a single child ImageView that fills this layout. setImageUrl
 * first reuses the bitmap already held for the same URL, then checks the shared BitmapCache under
 * the class simple name plus URL, and only then starts an ImageCleaner load with this view as the
 * callback. onBitmapLoaded passes the result through processBitmap, which subclasses override,
 * then caches and shows it, or falls back to the placeholder or default drawable on failure.
 * loadStartTime marks a load in flight, and resetLoading clears it and aborts the loader so late
 * callbacks are ignored. onMeasure can derive the height from a length-width ratio and sizes the
 * child to match.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.StyleableAttrs;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.cache.bitmap.BitmapCache;
import com.dalmetia.ricedonate.framework.loader.image.BitmapCallback;
import com.dalmetia.ricedonate.framework.loader.image.ImageCleaner;
import com.dalmetia.ricedonate.help.ToastHelper;

public class AsyncImageView extends RelativeLayout implements
		BitmapCallback {

	private String url;
	private Context context;
	/**
	 * Indexed by the scale-type attribute value; for example, 1 selects FIT_XY and 6 selects
	 * CENTER_CROP.
	 */
	private static final ScaleType[] scaleTypes = new ScaleType[] {
		ScaleType.MATRIX,
		ScaleType.FIT_XY,
		ScaleType.FIT_START,
		ScaleType.FIT_CENTER,
		ScaleType.FIT_END,
		ScaleType.CENTER,
		ScaleType.CENTER_CROP,
		ScaleType.CENTER_INSIDE
	};
	/**
	 * When nonzero, onMeasure sets the height to this value times the measured width.
	 */
	private float lengthWidthRatio;
	private int placeholderResId;
	private Drawable defaultDrawable;
	private ScaleType scaleType;
	
	protected ImageView imageView;
	protected Bitmap bitmap;
	/**
	 * Last rounded size pushed to the child view; subclasses read it in processBitmap.
	 */
	protected int measuredWidth, measuredHeight;
	/**
	 * In pixels, converted from the dip value at attribute index 5.
	 */
	protected int cornerRadius = 0;
	protected boolean roundBottom = false;
	protected boolean roundTop = false;
	protected boolean roundRight = false;
	protected boolean roundLeft = false;
	
	/**
	 * Zero means no load is in flight, and onBitmapLoaded drops any result that arrives while it
	 * is zero.
	 */
	private long loadStartTime = 0;
	
	private LoadingListener loadingListener = null;
	
	private ImageCleaner loader;
	
	public AsyncImageView(Context context){
		this(context, null);
	}
	
	public AsyncImageView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		url = "";
		lengthWidthRatio = 0;
		placeholderResId = 0;
		scaleType = ScaleType.FIT_XY;

		// Attributes are read by index: 0 scale type, 1 ratio, 3 placeholder, 4 default drawable,
		// 5 corner radius, 6 to 9 the bottom, top, right and left rounding flags.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.AsyncImageView, defStyle, 0);
		
		lengthWidthRatio = a.getFloat(1, 0);
		
		final int index = a.getInt(0, -1);
		// A negative value means the attribute was absent, so FIT_XY stays.
		if(index >= 0) {
			scaleType = scaleTypes[index];
		}
		
		placeholderResId = a.getResourceId(3, 0);
		defaultDrawable = a.getDrawable(4);
		cornerRadius = ToastHelper.dipToPx(this.context, a.getInt(5, 0));
		roundBottom = a.getBoolean(6, false);
		roundTop = a.getBoolean(7, false);
		roundRight = a.getBoolean(8, false);
		roundLeft = a.getBoolean(9, false);
		
		a.recycle();
		
		removeAllViews();
		imageView = new ImageView(this.context);
		imageView.setScaleType(scaleType);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(imageView, params);
		imageView.setImageDrawable(defaultDrawable);
	}
	
	/**
	 * Clearing loadStartTime before releasing the loader turns any callback that still arrives
	 * into a no-op.
	 */
	private void resetLoading() {
		loadStartTime = 0;
		
		if(loader != null) {
			loader.abort();
			loader.release();
			loader = null;
		}
	}
	
	private void notifyLoaded() {
		if (loadingListener != null) {
			loadingListener.onLoaded();
		}
	}
	
	@SuppressWarnings("unused")
    private void setLengthWidthRatio(float ratio) {
		lengthWidthRatio = ratio;
	}
	
	@Override
	public final void onBitmapLoaded(final Bitmap loaded) {
		// The result arrived after resetLoading, for example because the URL was cleared or served
		// from the cache, so it is dropped.
		if (loadStartTime == 0) {
			return;
		}

		boolean show = false;
		// stays false only when processing the bitmap ran out of memory
		boolean unknownError = false;

		if (loaded != null && url != null) {
			try {
				bitmap = processBitmap(loaded);
				unknownError = true;
			} catch (final java.lang.OutOfMemoryError e) {}

			if (unknownError) {
				if (bitmap == null) {
					bitmap = loaded;
				}
				// Uses the same key that setImageUrl looks up, so a later request for this class
				// and URL skips the loader.
				BitmapCache.put(getClass().getSimpleName() + url,
						bitmap);

				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					show = true;
					notifyLoaded();
				}
			}
		} else {
			// A null bitmap or a cleared URL counts as a plain failure, not as an out-of-memory
			// event.
			unknownError = true;
		}

		if (!show) {
			if (!unknownError) {
				// Reports an analytics event only for the out-of-memory case.
				com.baidu.mobstat.StatService.onEvent(DonateApplication.getInstance(),
						"bitmap_preprocess_oom",
						ToastHelper.getEventLabel());
			}

			bitmap = null;
			// With url cleared, a later setImageUrl with the same string starts a fresh load
			// instead of reusing.
			url = null;
			if (imageView != null) {
				// The placeholder resource takes priority over the default drawable.
				if (placeholderResId != 0) {
					imageView.setImageResource(placeholderResId);
				} else {
					imageView.setImageDrawable(defaultDrawable);
				}

				if (loadingListener != null) {
					loadingListener.onLoadFailed();
				}
			}
		}
	}
	
	/**
	 * Hook for subclasses to return a transformed bitmap; returning null keeps the loaded one, and
	 * an OutOfMemoryError thrown here is caught by onBitmapLoaded.
	 */
	protected Bitmap processBitmap(Bitmap bitmap) {
		return null;
	}
	
	public Bitmap getmBitmap(){
		if(bitmap == null){
			return null;
		} else {
			return bitmap; 
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float width = MeasureSpec.getSize(widthMeasureSpec);
		float height = MeasureSpec.getSize(heightMeasureSpec);
		
		if(lengthWidthRatio != 0){
			// Example: a width of 300 with ratio 0.5 gives a height of 150, whatever the height
			// spec says.
			height = lengthWidthRatio * width;
		}
		// Adding 0.5 before truncating rounds positive sizes to the nearest pixel.
		setMeasuredDimension((int) (width + 0.5f), (int) (height + 0.5f));
		
		int newWidth = (int) (width + 0.5f), newHeight = (int) (height + 0.5f);
		// Updating only on change avoids re-setting the child's layout params, which would request
		// another layout, on every measure pass.
		if(newWidth != measuredWidth || newHeight != measuredHeight) {
			measuredWidth = newWidth;
			measuredHeight = newHeight;
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.width = measuredWidth;
			lp.height = measuredHeight;
			imageView.setLayoutParams(lp);
		}
	}
	
	/**
	 * This drawable also becomes the fallback shown for a null URL or a failed load.
	 */
	public void setImage(Drawable drawable) {
		defaultDrawable = drawable;
		imageView.setImageDrawable(drawable);
	}

	public void setImageUrl(String str) {
		
		// A null URL cancels any load and shows the default drawable.
		if(str == null) {
			resetLoading();
			bitmap = null;
			url = null;
			imageView.setImageDrawable(defaultDrawable);
			return ;
		}
		
		// Same URL with a bitmap already held: reuse it without consulting the cache or loader.
		if(bitmap != null && url != null && str.equals(url)) {
			resetLoading();
			imageView.setImageBitmap(bitmap);
			notifyLoaded();
			return ;
		}
		
		bitmap = null;
		Bitmap b = BitmapCache.get(this.getClass().getSimpleName() + str);
		if(b != null) {
			resetLoading();
			imageView.setImageBitmap(b);
			url = str;
			bitmap = b;
			notifyLoaded();
			return ;
		}
		
		// Reloading the same URL keeps the current picture, so the view does not flash to the
		// default drawable.
		if (!str.equals(url)) {
			imageView.setImageDrawable(defaultDrawable);
		}
		resetLoading();
		bitmap = null;
		url = str;
		// A nonzero start time arms onBitmapLoaded to accept the coming result.
		loadStartTime = System.currentTimeMillis();
		loader = new ImageCleaner(this);
		
		try {
		    // An exception while starting the load is swallowed, which leaves loadStartTime set
		    // and the current picture showing.
		    loader.load(new String[] {url});
		} catch (Exception e) {}
	}
	
	public void setOnLoadingListener(LoadingListener listener) {
		loadingListener = listener;
	}
}
