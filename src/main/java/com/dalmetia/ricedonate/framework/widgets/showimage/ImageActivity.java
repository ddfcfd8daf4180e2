/*
 * Full-screen image viewer: it reads a source type and an image bean from the intent and shows a
 * thumbnail in baseImageView at once. It then loads a larger image into imageView and hands the
 * decoded bitmap to zoomImageView. From there the user can save the image to the Download folder
 * through SaveImageTask or switch to the high-resolution original. The flags showingOriginal and
 * originalLoaded decide the buttons' visibility, which URL is saved, and whether a load failure
 * closes the screen. A tap on either image closes the activity.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.widgets.RoundProgressBar;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ImageActivity extends MBaseActivity implements View.OnClickListener{
	
	// 显示原图click，保存图片click，
	// 显示缩略图，在加载成功后，隐藏ProgressBar，显示所有view
	// 加载原图，显示ProgressBar，所有view全部隐藏，加载成功后，隐藏Progressbar显示所有view
	private AsyncImageView imageView, baseImageView;
	private ZoomImageView zoomImageView;
	private View originalButton, saveButton;
	private ShowImageInfo imageInfo;
	private ImageVariants imageBean;
	/**
	 * downloadUrl and originalUrl start empty; only source type 4 sets originalUrl, so the
	 * original option stays hidden for other sources.
	 */
	private String imageUrl, downloadUrl = "", originalUrl = "";
	private RoundProgressBar progressBar;
	private int imageWidth, imageHeight;
	private boolean showingOriginal = false, imageLoaded = false, originalLoaded = false;
	private int screenWidth, screenHeight;
	private ScrollListener headerLayout;
	/**
	 * Comes from the chat_type extra: 4 reads an ImageVariants bean, 5 reads a ShowImageInfo bean,
	 * and -1 means the extra was missing.
	 */
	private int sourceType;
	
	/**
	 * Downloads one URL to external storage on a background thread, then reports success or
	 * failure by toast on the UI thread.
	 */
	private class SaveImageTask extends AsyncTask<String, Void, String> {
		private String url;
		
		public SaveImageTask(String str) {
			this.url = str;
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadImage(params);
		}

		protected String downloadImage(String... params) {
			String result = "success";
			
			try {
				String rootPath = Environment.getExternalStorageDirectory().toString();
				File dir = new File(rootPath + "/Download");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				int start = url.lastIndexOf(".");
				
				String suffix = url.substring(start);
				File output = new File(rootPath + "/Download" + "/" + new Date().getTime() + suffix);
				File outputParent = output.getCanonicalFile().getParentFile();
				if (outputParent == null || !outputParent.equals(dir.getCanonicalFile())) {
					throw new IOException("Invalid file name: " + output.getName());
				}
				
				InputStream input = null;
				HttpURLConnection conn = null;
				
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				if (conn.getResponseCode() == 200) {
					input = conn.getInputStream();
				}
				// Copies in 4 KB chunks until read returns -1 at the end of the stream.
				byte[] data = new byte[4096];
				int len = 0;
				FileOutputStream output_s = new FileOutputStream(output);
				while ( (len = input.read(data)) != -1) {
					output_s.write(data, 0, len);
				}
				output_s.close();
				
				// 通知媒体扫描这个文件
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(output);
				intent.setData(uri);
				sendBroadcast(intent);
			} catch (Exception e) {
				// Any exception from the folder checks, the connection or the write is logged and
				// reported as fail.
				result = "fail";
				DebugLog.logError(e.getMessage());
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		protected void showResult(String result) {
			// Compares against the exact strings set in downloadImage.
			if (result.equals("success")) {
				ToastUtil.showToast("保存成功", true);
			} else {
				ToastUtil.showMessage("保存失败");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_activity);
		
		Intent intent = getIntent();
		initScreenSize();
		sourceType = intent.getIntExtra("chat_type", -1);
		
		switch(sourceType) {
		case -1:
			ToastUtil.showMessage("网络连接失败，请检查网络");
			finish();
			break;
		case 4: {
			imageBean = (ImageVariants) intent.getSerializableExtra("bean");
			// Type 4 shows the thumbnail first, then loads and saves the medium image, and keeps
			// the high image as the original; the medium size drives the layout.
			imageUrl = imageBean.thumbnail.url;
			downloadUrl = imageBean.medium.url;
			imageHeight = imageBean.medium.height;
			imageWidth = imageBean.medium.width;
			originalUrl = imageBean.high.url;
			break;
		}
		case 5:{// 5:会话聊天的图片
			imageInfo = (ShowImageInfo) intent.getSerializableExtra("bean");
			// Type 5 uses one URL for both the preview and the loaded image, with no original.
			imageUrl = imageInfo.url;
			downloadUrl = imageInfo.url;
			imageHeight = imageInfo.height;
			imageWidth = imageInfo.width;
			break;
		}
		default:
			break;
		}
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When ImageCacheManager reports the original as cached, it is loaded straight away and
		// marked as showing, so showBitmap takes the original path; otherwise the medium or single
		// URL is loaded. The load repeats each time the screen resumes.
		if (originalUrl != null && !"".equals(originalUrl) && ImageCacheManager.isCached(originalUrl)) {
			showingOriginal = true;
			imageView.setImageUrl(originalUrl);
		} else {
			if (!"".equals(downloadUrl)) {
				this.imageView.setImageUrl(downloadUrl);
			}
		}
	}
	
	private void showBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// Type 5 images are not shown full screen, and they are rescaled by density / 2 unless
			// density is 2.0; density 3.0 turns a 100 x 100 bitmap into 150 x 150.
			if (sourceType == 5) {
				zoomImageView.setIsFullScreen(false);
				if (DensityUtil.density != 2.0f) {
					int width = bitmap.getWidth();
		            int height = bitmap.getHeight();
			        Matrix matrix = new Matrix();
			        // 计算缩放比例
			        float scaleWidth = DensityUtil.density / 2.0f * 1;
			        float scaleHeight = DensityUtil.density / 2.0f * 1;
			        // 取得想要缩放的matrix参数
			        matrix.postScale(scaleWidth, scaleHeight);
			        // 得到新的图片
			        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				}
			} else {
				zoomImageView.setIsFullScreen(true);
			}
			zoomImageView.setImageBitmap(bitmap);
			zoomImageView.setVisibility(View.VISIBLE);
			baseImageView.setVisibility(View.GONE);
			
			// After the original loads, it is recorded with ImageCacheManager, which onResume
			// checks, and the original button hides. After the first image loads, save shows, and
			// the original button shows only when an original URL exists.
			if (showingOriginal) {
				originalLoaded = true;
				originalButton.setVisibility(View.GONE);
				ImageCacheManager.recordCache(originalUrl);
				saveButton.setVisibility(View.VISIBLE);
			} else {
				saveButton.setVisibility(View.VISIBLE);
				if (originalUrl != null && !"".equals(originalUrl))
					originalButton.setVisibility(View.VISIBLE);
				else
					originalButton.setVisibility(View.GONE);
				imageLoaded = true;
			}
		}
	}
	
	private void initViews() {
		View root = findViewById(R.id.root);
		switch (sourceType) {
			// Type 4 gets a black background and type 5 gets white1; other types keep the layout's
			// background.
			case 4: root.setBackgroundResource(R.color.black); break;
			case 5: root.setBackgroundResource(R.color.white1); break;
		}
		
		progressBar = (RoundProgressBar) findViewById(R.id.rpb_loading);
		// Stays hidden until imageView reports download progress.
		progressBar.setVisibility(View.GONE);
		
		baseImageView = (AsyncImageView) findViewById(R.id.av_image_base);
		baseImageView.setOnLoadingListener(new AsyncImageView.LoadingListener(){
			@Override
			public void onLoadingStart() {}

			@Override
			public void onLoadingEnd() {
				// The thumbnail view appears only once its own load ends.
				baseImageView.setVisibility(View.VISIBLE);
			}
		});
		baseImageView.setImageUrl(imageUrl);
		baseImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeActivity();
			}
		});
		// Fits an image larger than the screen into it, keeping the aspect ratio by comparing
		// cross products. For a 1080 x 1920 screen and a 2000 x 1000 image, 1080*1000 is not above
		// 1920*2000, so the width becomes 1080 and the height 1000*1080/2000 = 540.
		if (imageHeight > screenHeight || imageWidth > screenWidth) {
			if (screenWidth * imageHeight > screenHeight * imageWidth) {
				imageWidth = imageWidth * screenHeight / imageHeight ;
				imageHeight = screenHeight;
			} else {
				imageHeight = imageHeight * screenWidth / imageWidth ;
				imageWidth = screenWidth;
			}
		}
		ViewGroup.LayoutParams imgParams = baseImageView.getLayoutParams();
		// The thumbnail view is then made 200 px smaller than the fitted size on each axis, 880 x
		// 340 in that example.
		imgParams.height = imageHeight - 200;
		imgParams.width = imageWidth - 200;
		baseImageView.setLayoutParams(imgParams);
		
		imageView = (AsyncImageView) findViewById(R.id.av_image);
		imageView.setOnLoadingListener(new AsyncImageView.LoadingListener(){
			@Override
			public void onLoadingStart() {//加载失败
				// Hides the ring and hands over to onLoadFailed, which closes the screen unless
				// the original was being loaded.
				progressBar.setVisibility(View.GONE);
				onLoadFailed();
			}

			@Override
			public void onLoadingEnd() {
				progressBar.setVisibility(View.GONE);
				// showBitmap does nothing when getmBitmap returns null.
				showBitmap(imageView.getmBitmap());
			}
		});
		imageView.setProgressBarListener(new ProgressListener() {
			@Override
			public void onProgress(int i) {
				// Each progress update shows the ring and sets its value.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(i);
			}
		});
		zoomImageView = (ZoomImageView) findViewById(R.id.zv_image);
		zoomImageView.setVisibility(View.GONE);
		// Re-applies any scroll listener stored before zoomImageView existed.
		setHeaderLayout(headerLayout);
		zoomImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				closeActivity();
			}
		});
		zoomImageView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long press opens a dialog with a save entry and, when an original URL exists,
				// a view-original entry.
				SelectDialog dialog = new SelectDialog(ImageActivity.this);
				
				dialog.setSimpleButton(0, "保存照片", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The long-press save uses originalUrl or downloadUrl. The save button always
						// uses downloadUrl.
						if (showingOriginal) {
							new SaveImageTask(originalUrl).execute();
						} else {
							new SaveImageTask(downloadUrl).execute();
						}
					}
				});
				if (originalUrl != null && !"".equals(originalUrl)) {
					dialog.setSimpleButton(1, "查看原图", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Reuses the original button's handling in onClick.
							originalButton.callOnClick();
						}
					});
				}
				
				dialog.buildContent().show();
				return true;
			}
		});
		
		saveButton = findViewById(R.id.iv_save);
		saveButton.setOnClickListener(this);
		// Both buttons stay hidden until showBitmap has an image to act on.
		saveButton.setVisibility(View.GONE);
		originalButton = findViewById(R.id.rl_original);
		originalButton.setOnClickListener(this);
		originalButton.setVisibility(View.GONE);
	}
	private void initScreenSize() {
		screenWidth = DonateApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
		screenHeight = DonateApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
	}
	
	private void onLoadFailed() {
		if (!showingOriginal) {
			// 原图加载失败时不提示也不关闭页面
			if(this != null) {
				// runOnUiThread makes the toast show on the main thread whichever thread calls
				// this.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						ToastUtil.showMessage("网络连接失败，请检查网络");
					}
				});
			}
			closeActivity();
		}
	}
	
	private void closeActivity() {
		finish();
		// Passing zero animations right after finish removes the exit transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * Stores the listener and attaches it only when zoomImageView and the listener are both
	 * non-null; initViews calls this again so a listener passed earlier gets attached.
	 */
	public void setHeaderLayout(ScrollListener headerLayout) {
		this.headerLayout = headerLayout;
		if(zoomImageView != null && this.headerLayout != null)
			zoomImageView.setScrollListener(headerLayout);
	}
	
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.rl_original:
			// Hides both buttons while the original loads, and showBitmap shows save again when it
			// arrives. If the original was already shown, the buttons just stay hidden.
			originalButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			
			// 已经加载了原图
			if (originalLoaded) {
				return;
			}
			// 显示原图
			imageView.setImageUrl(originalUrl);
			// Set after the request so that showBitmap, onLoadFailed and the long-press save treat
			// the next loaded image as the original.
			showingOriginal = true;
			break;
		case R.id.iv_save:
			new SaveImageTask(downloadUrl).execute();
			break;
		default:
			break;
		}		
	}
}
