/*
 * Loads an image from a URL into an inner ImageView, showing a placeholder and an optional centred
 * progress view while the request runs. setImageUrl picks the cheapest path: it reuses the
 * in-memory bitmap for an unchanged url, takes a processed copy from BitmapCache, or starts an
 * ImageLoader through loadUrl. The loader calls back onBitmapLoaded, which passes the bitmap
 * through the processBitmap hook, then caches and displays the result or restores the placeholder
 * on failure. loadStartTime is shared state: non-zero marks a live request, and cancelLoading
 * zeroes it so that late results are dropped. onMeasure records width and height for subclasses to
 * process against.
 */
package com.dalmetia.ricedonate.framework.widgets.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.DeviceInfo;
import com.dalmetia.ricedonate.framework.cache.image.BitmapCache;
import com.dalmetia.ricedonate.framework.loader.image.ImageLoader;

/**
 * 用于加载网络图片的图像控件（含内存缓存，预处理等）。
 * <p>
 * 
 * 因为ImageView不能嵌套，所以通过父级RelativeLayout实现进度条的显示和隐藏。
 * <p>
 * 加载成功时调用 LoadingListener 的 onLoadingEnd 方法，加载失败并恢复占位图时调用 onLoadingStart 方法。
 * <p>
 * 设置了宽高比例时，布局高度由测量宽度与比例计算得出，忽略测量得到的高度。
 */
public class AsyncImageView extends RelativeLayout implements ImageLoader.Callback {

	/**
	 * The integer scale-type attribute read in readAttributes indexes this array, so a value of 6
	 * selects CENTER_CROP, and reordering it changes what existing layouts get.
	 */
	private static final ImageView.ScaleType[] scaleTypes = { ImageView.ScaleType.MATRIX,
			ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_START,
			ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END,
			ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_CROP,
			ImageView.ScaleType.CENTER_INSIDE };

	/**
	 * Last bitmap shown for url, after processBitmap; setImageUrl reuses it when the same url is
	 * set again, and it is cleared when a new load starts or a load fails.
	 */
	protected Bitmap bitmap;

	/**
	 * Optional progress view added by setRoundBar; until then it is null, so showRoundBar and
	 * hideRoundBar do nothing.
	 */
	private View roundBar;

	/**
	 * 实例化对象的上下文
	 */
	protected Context context;

	/**
	 * 装载图片的控件
	 */
	protected ImageView imageView;

	/**
	 * loadUrl cancels the previous loader before creating a new one, so at most one loader per
	 * view is kept referenced.
	 */
	private ImageLoader loader;


	/**
	 * 宽
	 */
	protected int width;

	/**
	 * 高
	 */
	protected int height;

	/**
	 * 加载图片时占位图
	 */
	private Drawable placeholder;

	/**
	 * 当前需要加载的URL,参看setImageUrl
	 */
	private String url = "";

	/**
	 * 宽高比例
	 */
	private float ratio = 0;

	private int reserved = 0;

	/**
	 * 本地的资源id，加载时占位图
	 */
	private int placeholderResId = 0;

	/**
	 * 缩放模式，默认：FIT_XY
	 */
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

	/**
	 * 圆角的弧度
	 */
	protected float cornerRadius = 0;

	/**
	 * 底部打开
	 */
	protected boolean bottomBleed = false;

	/**
	 * 顶部打开
	 */
	protected boolean topBleed = false;

	/**
	 * 右侧打开
	 */
	protected boolean rightBleed = false;

	/**
	 * 左侧打开
	 */
	protected boolean leftBleed = false;

	/**
	 * 缓存开启标志
	 */
	protected boolean cacheEnabled = true;
	
	private boolean progressBarShown; 

	/**
	 * 开始加载的时间
	 */
	private long loadStartTime = 0;
	
	private LoadingListener loadingListener = null;
	
	/**
	 * Handed to each new ImageLoader in loadUrl, so setting it affects the next load, not one
	 * already running.
	 */
	private ProgressListener progressListener = null;

	/**
	 * onLoadingStart is not called when a request begins, only when a finished load is discarded
	 * and the placeholder is put back.
	 */
	public interface LoadingListener {

		public void onLoadingStart();

		public void onLoadingEnd();
	}

	public Bitmap getmBitmap() {
		if (this.bitmap != null)
			return this.bitmap;
		return null;
	}

	public AsyncImageView(Context context) {
		this(context, null);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		// Attributes are read by position within the AsyncImageView styleable, so readAttributes
		// must follow its index order.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AsyncImageView, defStyle, 0);

		readAttributes(a);
		a.recycle();

		// Runs after readAttributes because it applies the scale type that was just read.
		setupImageView();

		imageView.setImageDrawable(placeholder);
	}

	/**
	 * 图片装载控件的设置
	 */
	private void setupImageView() {

		// Clears all children first, so a progress view added earlier would also be removed.
		removeAllViews();
		imageView = new ImageView(context);
		imageView.setScaleType(scaleType);
		LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(imageView, layout);
	}

	/**
	 * 取消加载
	 */
	private void cancelLoading() {
		loadStartTime = 0;

		hideRoundBar();
		if (loader != null) {
			loader.stop();
			loader.cancel(true);
			loader = null;
		}
	}

	/**
	 * 开始加载
	 */
	private void notifyLoadingStart() {
		if (loadingListener != null) {
			loadingListener.onLoadingStart();
		}
	}
	
	/**
	 * 加载结束
	 */
	private void notifyLoadingEnd() {
		if (loadingListener != null) {
			loadingListener.onLoadingEnd();
		}
	}

	/**
	 * 显示进度条
	 */
	protected void showRoundBar() {
		if (roundBar != null)
			roundBar.setVisibility(View.VISIBLE);
	}


	/**
	 * 获取属性
	 * 
	 * @param a
	 */
	protected void readAttributes(TypedArray a) {
		// A ratio of 0, the default, leaves the height to normal measuring.
		ratio = a.getFloat(1, 0);

		// A value of -1 means the attribute is absent, which keeps the FIT_XY default.
		int index = a.getInt(0, -1);

		if (index >= 0) {
			scaleType = scaleTypes[index];
		}

		// Defaults to a color resource, so the failure path in onBitmapLoaded uses this id instead
		// of the placeholder drawable unless the resolved id is 0.
		placeholderResId = a.getResourceId(3,
				R.color.gray10);

		placeholder = a.getDrawable(4);

		cornerRadius = a.getDimension(5, 0);

		bottomBleed = a.getBoolean(6, false);

		topBleed = a.getBoolean(7, false);

		rightBleed = a.getBoolean(8, false);

		leftBleed = a.getBoolean(9, false);
		
		cacheEnabled = a.getBoolean(10, true);
		
		progressBarShown = a.getBoolean(11, false);
	}

	/**
	 * 获取图片时的回调
	 */
	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		
		if (loadStartTime != 0) {
			hideRoundBar();

			// 预处理可能因内存不足失败，此时统计一次并恢复占位图
			boolean success = false;
			boolean processed = false;

			// A null bitmap counts as processed but not successful, so the placeholder comes back
			// without reporting an out-of-memory event.
			if (bitmap != null && url != null) {
				try {
					this.bitmap = processBitmap(bitmap);
					processed = true;
				} catch (OutOfMemoryError ex) {

				}

				if (processed) {
					// processBitmap may return null, meaning the original bitmap is kept.
					if (this.bitmap == null) {
						this.bitmap = bitmap;
					}

					if (cacheEnabled) {
						// The key is the class simple name plus the url, so subclasses that
						// process differently keep separate cache entries for the same url.
						BitmapCache.put(this.getClass().getSimpleName() + url,
								this.bitmap);
					}

					if (imageView != null) {
						imageView.setImageBitmap(this.bitmap);

						notifyLoadingEnd();
						success = true;
					}
				}

			} else {
				processed = true;
			}

			if (!success) {
				if (!processed) {
					StatService.onEvent(DonateApplication.getInstance(),
							"bitmap_preprocess_oom", DeviceInfo.getModel(), 1);
				}

				this.bitmap = null;
				// With url cleared, a later setImageUrl with the same address is treated as new
				// and shows the placeholder before loading.
				url = null;

				if (imageView != null) {
					if (placeholderResId != 0) {
						imageView.setImageResource(placeholderResId);
					} else {
						imageView.setImageDrawable(placeholder);
					}
					notifyLoadingStart();
				}
			}
		}
	}

	/**
	 * 根据url加载图片
	 * 
	 * @param url
	 *            图片的url
	 */
	protected void loadUrl(final String url) {
		// Cancels any running load first, so its late callback cannot overwrite this request.
		cancelLoading();
		bitmap = null;

		this.url = url;

		showRoundBar();

		loadStartTime = System.currentTimeMillis();

		loader = new ImageLoader(this);
		
		if (progressListener != null){
			loader.setProgressListener(progressListener);
		}

		try {
			loader.execute(new String[] { url });
		} catch (Exception e) {
		}
	}

	/**
	 * 对取到的bitmap图片进行处理
	 * 
	 * @param bitmap
	 * @return 处理后的图片，返回null时使用原图
	 */
	protected Bitmap processBitmap(Bitmap bitmap) {
		// The base version keeps the downloaded bitmap unchanged; overrides may throw
		// OutOfMemoryError, which onBitmapLoaded catches.
		return null;
	}

	/**
	 * 隐藏进度条
	 */
	protected void hideRoundBar() {
		if (roundBar != null)
			roundBar.setVisibility(View.GONE);
	}

	/**
	 * 根据宽、高计算
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float specWidth = MeasureSpec.getSize(widthMeasureSpec);
		float specHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Example: a measured width of 300 and a ratio of 0.75 give a height of 225, whatever
		// height the parent allowed; adding 0.5 before truncating rounds the values.
		if (ratio != 0) {
			specHeight = specWidth * ratio;
		}

		setMeasuredDimension((int) (0.5f + specWidth),
				(int) (0.5f + specHeight));

		int w = (int) (0.5f + specWidth);
		int h = (int) (0.5f + specHeight);
		// The inner ImageView gets an explicit pixel size only when the size changes, which avoids
		// resetting its layout params on every pass.
		if (w != width || h != height) {
			width = w;
			height = h;

			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = width;
			params.height = height;
			imageView.setLayoutParams(params);
		}
	}

	/**
	 * 设置宽高比例，为0时不按比例计算高度
	 * 
	 * @param ratio
	 */
	public void setAutoLengthWidthRatio(float ratio) {
		// Takes effect at the next measure, because no layout is requested here.
		this.ratio = ratio;
	}

	/**
	 * 设置占位图
	 * 
	 * @param d
	 */
	public void setImage(Drawable d) {
		// Also becomes the drawable restored on reset, and on failure when placeholderResId is 0;
		// a running load is not cancelled, so it can replace this later.
		this.placeholder = d;
		imageView.setImageDrawable(d);
	}

	/**
	 * set下载url
	 * 
	 * @param url
	 */
	public void setImageUrl(String url) {
		hideRoundBar();

		// Null resets the view: loading stops, the bitmap and url are forgotten, and the
		// placeholder is shown.
		if (url == null) {
			cancelLoading();
			bitmap = null;
			this.url = null;
			imageView.setImageDrawable(placeholder);
			return;
		}

		if (bitmap != null && this.url != null && url.equals(this.url)) {
			cancelLoading();

			imageView.setImageBitmap(bitmap);
			notifyLoadingEnd();

			return;
		}

		bitmap = null;

		Bitmap cachedImage = null;
		if (cacheEnabled) {
			cachedImage = BitmapCache.get(this.getClass().getSimpleName() + url);
		}

		if (cachedImage == null) {
			// The placeholder is only put up for a different url, so reloading the current one
			// keeps whatever is already displayed.
			if (!url.equals(this.url)) {
				imageView.setImageDrawable(placeholder);
			}

			loadUrl(url);
		} else {
			// On a cache hit any running load is cancelled, so it cannot replace the cached image.
			cancelLoading();
			imageView.setImageBitmap(cachedImage);
			this.url = url;
			bitmap = cachedImage;

			notifyLoadingEnd();
		}
	}
	
	/**
	 * 设置加载监听
	 * @param loadingListener
	 */
	public void setOnLoadingListener(LoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}
	
	/**
	 * 设置是否显示进度条
	 * @param bShow
	 */
	public void setProgressBar(boolean bShow){
		this.progressBarShown = bShow;
	}
	
	/**
	 * 设置加载进度监听
	 * @param progressListener
	 */
	public void setProgressBarListener(ProgressListener progressListener){
		this.progressListener = progressListener;
	}

	/**
	 * 设置进度条
	 * @param view
	 */
	public void setRoundBar(View view) {
		// Centres the given view over the image and hides it until a load starts; each call adds
		// another child, and only the last view is tracked.
		LayoutParams layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.roundBar = view; 

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		
		roundBar.setVisibility(View.GONE);
		
		addView(roundBar, layoutParams);
	}

}
