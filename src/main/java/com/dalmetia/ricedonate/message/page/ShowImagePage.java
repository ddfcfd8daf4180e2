/*
 * Fragment that shows one remote image through AsyncImageView. Taps on the root layout and the
 * image's loading-start event are forwarded to an ImageActionListener received through
 * onMessageReceived. When image dimensions are positive, the view is resized to fit the screen
 * while keeping the image's aspect ratio.
 */
package com.dalmetia.ricedonate.message.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.message.callback.ImageActionListener;

public class ShowImagePage extends MBaseFragment {
	
	private View rootView;
	private AsyncImageView imageView;
	
	private String imageUrl;
	private int imageWidth;
	private int imageHeight;
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * May be null; both callbacks check before calling it.
	 */
	private ImageActionListener listener;

	public ShowImagePage() {
		
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.show_image_page, container, false);
		initImage();
		return rootView;
	}
	
	@Override
	public void refresh() {
		super.refresh();
	}
	
	private void initImage() {
		RelativeLayout root = (RelativeLayout)rootView.findViewById(R.id.root);
		root.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onImageClick();
				}
			}
		});
		
		imageView = (AsyncImageView)rootView.findViewById(R.id.av_image);
		imageView.setImageUrl(imageUrl);
		imageView.setOnLoadingListener(new AsyncImageView.LoadingListener() {
			@Override
			public void onLoadingStart() {
				if(listener != null) {
					// Runs when loading starts, not when it ends; onLoadingEnd does nothing.
					listener.onImageLoaded();
				}
			}
			
			@Override
			public void onLoadingEnd() {
				
			}
		});
		
		// Non-positive dimensions skip resizing, so the view keeps its layout size.
		if(imageWidth <= 0 || imageHeight <= 0) {
			return;
		}
		
		// 按比例缩放图片以适应屏幕
		if(screenWidth * imageHeight > screenHeight * imageWidth) {
			// Cross-multiplying compares aspect ratios without division. For a 1080x1920 screen
			// and a 500x1000 image, 1,080,000 > 960,000, so height limits the fit: width becomes
			// 500*1920/1000 = 960 and height becomes 1920. Integer division truncates.
			imageWidth = imageWidth * screenHeight / imageHeight;
			imageHeight = screenHeight;
		}else{
			// Divides by imageWidth, which is positive here.
			imageHeight = imageHeight * screenWidth / imageWidth;
			// Width-limited case: the image fills the screen width and its height is scaled by the
			// same ratio.
			imageWidth = screenWidth;
		}
		
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = imageHeight;
		params.width = imageWidth;
		imageView.setLayoutParams(params);
	}
	
	@Override
	public void onMessageReceived(ImageActionListener listener) {
		this.listener = listener;
	}

}
