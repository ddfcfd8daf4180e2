/*
 * A RelativeLayout that stacks a full-size ImageView under a centered ProgressBar and loads its
 * image from a URL. setImageUrl cancels any running ImageDownloadTask and starts a new one with
 * this view as the BitmapCallback. onBitmapLoaded then shows the bitmap, or clears the image and
 * sets a grey background. requestTime works as a live-request marker: it is set when a download
 * starts and zeroed on cancel, so callbacks that arrive after a cancel are ignored.
 */
package com.torletor.demo.frame.bitmapprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.framework.bitmap.loader.BitmapCallback;

public class AsyncImageView extends RelativeLayout implements BitmapCallback{
	private Context context;
	private ImageView imageView;
	private Bitmap bitmap;
	
	private ProgressBar progressBar;
	private ImageDownloadTask imageTask;

	private String url = "";
	private boolean loading = false;
	
	/**
	 * Zero means no request is live. onBitmapLoaded checks this before touching the view.
	 */
	private long requestTime = 0;
	
	public AsyncImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AsyncImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	
		this.context = context;
		
		// Clears any children before building the image and progress views.
		this.removeAllViews();
		
		imageView = new ImageView(this.context);
		
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 progressBar = new ProgressBar(this.context);
		 params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		 // loading is still false here, so the progress bar always starts hidden.
		 if(loading)
		 {
			 progressBar.setVisibility(View.VISIBLE);
		 }
		 else
		 {
			 progressBar.setVisibility(View.GONE);
		 }
		 addView(progressBar, params);		
	}
	
	public void setImageUrl(String url)
	{
		// The spinner is hidden up front. The load branch shows it again if a new download starts.
		hideProgress();
		// A null URL cancels the download and blanks the image.
		if(url==null)
		{
			cancelImageTask();
			bitmap = null;
			this.url = null;

			if(imageView!=null)
			{
				imageView.setImageBitmap(null);
			}
		}
		else
		{
			// Same URL with a bitmap already shown: cancel any task and keep the current image
			// without reloading.
			if(bitmap!=null && this.url!=null&&url.equals(this.url))
			{
				cancelImageTask();
				
				return;
			}
			else
			{
				bitmap = null;
			}
			
			// The old picture is only blanked when the URL changes.
			if(!url.equals(this.url) && imageView!=null)
			{
				imageView.setImageBitmap(null);
			}
			
			cancelImageTask();
			
			bitmap = null;
			this.url = url;
			loading = true;
			if(progressBar!=null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			// A nonzero stamp marks this request as live for onBitmapLoaded.
			requestTime = System.currentTimeMillis();
			imageTask = new ImageDownloadTask(this);
			try{
				imageTask.start(
						new String[]{url});
			}
			catch(Exception e)
			{}
		}
	}

	private void cancelImageTask()
	{
		// Zeroing first makes any late onBitmapLoaded from the detached task return early.
		requestTime = 0;
		hideProgress();
		if(imageTask!=null)
		{
			imageTask.detach();
			imageTask.cancel();
			imageTask = null;
		}
	}
	@Override
	public final void onBitmapLoaded(Bitmap bitmap) {
		// 请求已取消时忽略回调
		if(requestTime==0)
		{
			return;
		}
		hideProgress();
		// A failed load (null bitmap) or a URL cleared meanwhile leaves an empty image over a grey
		// background.
		if(bitmap==null||url==null)
		{
			this.bitmap = null;
			this.url = null;

			if(imageView!=null)
			{
				imageView.setImageBitmap(null);
			}
			this.setBackgroundColor(Color.parseColor("#898989"));
			return;
		}
		
		this.bitmap = bitmap;
		if(imageView!=null)
		{
			imageView.setImageBitmap(bitmap);
		}
	}

	private void hideProgress()
	{
		loading = false;
		if(progressBar!=null)
		{
			progressBar.setVisibility(View.GONE);
		}
	}
}
