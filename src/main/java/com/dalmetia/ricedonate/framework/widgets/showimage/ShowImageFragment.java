/*
 * Shows one picture in two stages. A thumbnail sized to fit the screen appears first. The original
 * is then downloaded behind a round progress bar and, once loaded, replaces the thumbnail in a
 * ZoomImageView. setScreenSize and setImageData must be called before the view is created, because
 * initViews and onResume read their values. A tap on the zoom view, or a failed load, goes through
 * onLoadFinished to the owner's onImageClick.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog2;
import com.dalmetia.ricedonate.framework.widgets.RoundProgressBar;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.ProgressListener;
import com.dalmetia.ricedonate.message.callback.ImageActionListener;

public class ShowImageFragment extends MBaseFragment {
    /**
     * Screen bounds, used only to shrink the thumbnail view in initViews.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * These start as the original's pixel size and are overwritten with the fitted size of the
     * thumbnail view.
     */
    private int imageWidth;
    private int imageHeight;
    private String imageUrl;
    private String baseImageUrl;
    private ZoomImageView zoomImageView;
    private AsyncImageView baseImageView;
    private RoundProgressBar progressBar;
    private AsyncImageView fullImageView;
    private View rootView;
    private boolean loading = false;
    private boolean bitmapShown = false;
    private ImageActionListener finishListener;
    private ScrollListener scrollListener;
    
    /**
     * A null bitmap is treated as a failed load; otherwise the zoom view replaces the thumbnail.
     */
    private void showBitmap(Bitmap bitmap){
        if(bitmap == null){
            onLoadFailed();
            return;
        }
        LoadingDialog2.dismissDialog();
        zoomImageView.setImageBitmap(bitmap);
        zoomImageView.setVisibility(View.VISIBLE);
        baseImageView.setVisibility(View.GONE);
        bitmapShown = true;
    }
    
    private void initViews() {
        baseImageView = (AsyncImageView)rootView.findViewById(R.id.av_image_base);
        baseImageView.setOnLoadingListener(new AsyncImageView.LoadingListener() {
            @Override
            public void onLoadingStart() {
            }
            
            @Override
            public void onLoadingEnd() {
                baseImageView.setVisibility(View.VISIBLE);
            }
        });
        baseImageView.setImageUrl(baseImageUrl);
        
        // Only images larger than the screen on some axis are shrunk, and smaller ones keep their
        // pixel size. Cross-multiplying compares aspect ratios without dividing, and the branch
        // taken fits the constraining axis.
        if(imageHeight > screenHeight || imageWidth > screenWidth){
            // True when the image is taller in proportion than the screen, so its height is
            // fitted. On 1080x1920, a 2000x4000 image gives 1080*4000 > 1920*2000 and becomes
            // 960x1920. A 4000x2000 image takes the else branch and becomes 1080x540.
            if((screenWidth * imageHeight) > (screenHeight * imageWidth)){   //image wide
                imageWidth = imageWidth * screenHeight / imageHeight;
                imageHeight = screenHeight;
            } else {    //image narrow
                imageHeight = imageHeight * screenWidth / imageWidth;
                imageWidth = screenWidth;
            }
        }
        ViewGroup.LayoutParams lp = baseImageView.getLayoutParams();
        lp.height = imageHeight;
        lp.width = imageWidth;
        baseImageView.setLayoutParams(lp);
        
        zoomImageView = (ZoomImageView)rootView.findViewById(R.id.zv_image);
        zoomImageView.setVisibility(View.GONE);
        // The listener may have been set before the zoom view existed, when setScrollListener
        // could only store it; calling it again now attaches it.
        setScrollListener(scrollListener);
        zoomImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onLoadFinished();
            }
        });
        progressBar = (RoundProgressBar)rootView.findViewById(R.id.rpb_loading);
        progressBar.setVisibility(View.GONE);
        
        fullImageView = (AsyncImageView)rootView.findViewById(R.id.av_image);
        fullImageView.setOnLoadingListener(new AsyncImageView.LoadingListener() {
            @Override
            public void onLoadingStart() {
                progressBar.setVisibility(View.GONE);
                onLoadFailed();
            }
            
            @Override
            public void onLoadingEnd() {
                progressBar.setVisibility(View.GONE);
                // The loaded full image is read from the loader and handed to showBitmap, which
                // also handles a null result.
                showBitmap(fullImageView.getmBitmap());
            }
        });
        fullImageView.setProgressBarListener(new ProgressListener() {
            
            @Override
            public void onProgress(int progress) {
                // The bar stays hidden until the first progress report, and each end callback
                // hides it again.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        });
    }

    private void onLoadFailed() {
        // The toast is skipped when the fragment is no longer attached, but onLoadFinished still
        // notifies the listener.
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                }
            });
        }
        onLoadFinished();
    }

    private void onLoadFinished() {
            LoadingDialog2.dismissDialog();
            loading = false;
            if(finishListener != null){
                finishListener.onImageClick();
            }
    }
    
    public void setScreenSize(int width, int height){
        this.screenWidth = width;
        this.screenHeight = height;
    }
    
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        if(zoomImageView != null && this.scrollListener != null){
            zoomImageView.setScrollListener(scrollListener);
        }
    }

    @Override
    public void onMessageReceived(ImageActionListener listener) {
        finishListener = listener;
    }
    
    public void setImageData(String baseImageUrl, String imageUrl, int width, int height){
        this.baseImageUrl = baseImageUrl;
        this.imageUrl = imageUrl;
        this.imageWidth = width;
        this.imageHeight = height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.show_image_page, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoadingDialog2.dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the full-size download on every resume, after onCreateView has created
        // fullImageView.
        fullImageView.setImageUrl(imageUrl);
    }
}
