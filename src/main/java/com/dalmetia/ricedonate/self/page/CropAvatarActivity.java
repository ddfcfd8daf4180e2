/*
 * Lets the user choose a region of an image file with a crop frame and writes the result back over
 * the same file as a JPEG. onCreate reads the aspect ratio, output size and scaling flags from the
 * intent extras and loads the bitmap from the headfile_tmp path; if no bitmap results, the
 * activity finishes at once. startFaceDetection shows the image, then on a worker thread behind a
 * progress dialog waits for the main thread to center it and has cropRunnable place a centered
 * frame. saveCroppedBitmap copies the framed pixels, fits them to the output size when one is
 * given, saves them and returns RESULT_OK with the path.
 */
package com.dalmetia.ricedonate.self.page;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.crop.CropHighlightView;
import com.dalmetia.ricedonate.framework.widgets.crop.CropImageView;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.DebugLog;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

public class CropAvatarActivity extends MonitoredActivity {


	private final Handler handler = new Handler();
	/**
	 * Aspect ratio of the frame; when either is 0 the frame starts square and setup gets false as
	 * its last argument.
	 */
	private int aspectX;
	private int aspectY;
	private boolean circleCrop = false;

	// Output image
	private int outputX;
	private int outputY;
	/**
	 * When true, or when either output side is 0, the crop is copied at full resolution first and
	 * only then fitted to outputX by outputY.
	 */
	private boolean scale;
	/**
	 * When false, a crop smaller than the output is not enlarged but centered on a blank canvas in
	 * cropBitmap.
	 */
	private boolean scaleUp = true;

	/**
	 * Set once the frame exists; saveCroppedBitmap does nothing while it is null.
	 */
	CropHighlightView cropHighlight;
	private CropImageView imageView;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private String path_tmp = "";

	private Bitmap bitmap;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_avatar_lay);
		imageView = (CropImageView) findViewById(R.id.image);
		imageView.setContext(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");
			outputX = extras.getInt("outputX");
			outputY = extras.getInt("outputY");
			scale = extras.getBoolean("scale", true);
			scaleUp = extras.getBoolean("scaleUpIfNeeded", true);
			// The same path is later overwritten with the cropped JPEG.
			bitmap = BitmapUtil.loadBitmapFromPath(extras
					.getString("headfile_tmp"));
			path_tmp = extras.getString("headfile_tmp");
		}

		if (bitmap == null) {
			finish();
			return;
		}

		// Make UI fullscreen.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.btn_cancel_crop).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setResult(RESULT_CANCELED);
						CropAvatarActivity.this.finish();
					}
				});

		findViewById(R.id.btn_submit_avater).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveCroppedBitmap();
					}
				});

		startFaceDetection();
	}

	/**
	 * The worker blocks on the latch until the posted runnable has run on the main thread, so
	 * cropRunnable reads the image matrix only after the image is set and possibly centered.
	 */
	private void startFaceDetection() {
		if (isFinishing()) {
			return;
		}
		imageView.setImageBitmap(bitmap, true);
		CropAvatarActivity.runWithProgress(this, null, "", new Runnable() {
			@Override
			public void run() {
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = bitmap;

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (b != bitmap && b != null) {
							imageView.setImageBitmap(b, true);
							bitmap.recycle();
							bitmap = b;
						}
						if (imageView.getScale() == 1F) {
							imageView.center(true, true);
						}
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					// The interruption becomes an unchecked exception; CropTask's finally block
					// still posts the dialog dismissal.
					throw new RuntimeException(e);
				}
				cropRunnable.run();
			}
		}, handler);
	}

	Runnable cropRunnable = new Runnable() {
		float scale = 1F;
		Matrix imageMatrix;

		// The frame starts as a centered square 4/5 of the shorter side, then one side shrinks to
		// meet the ratio: a 1000x800 image with aspect 4:3 gives width 640 and height 640 * 3 / 4
		// = 480, placed at (180, 160).
		private void updateCropRect() {
			CropHighlightView rect = new CropHighlightView(imageView);// 用来操作裁剪框的对象，如改法和缩放
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);
			// Make the default size about 4/5 of the width or height
			int cropWidth = Math.min(width, height) * 4 / 5;
			@SuppressWarnings("SuspiciousNameCombination")
			int cropHeight = cropWidth;// 裁剪框的宽和高

			if (aspectX != 0 && aspectY != 0) {// 不为空时
				if (aspectX > aspectY) {
					cropHeight = cropWidth * aspectY / aspectX;
				} else {
					cropWidth = cropHeight * aspectX / aspectY;
				}
			}

			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;
			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			rect.setup(imageMatrix, imageRect, cropRect, circleCrop, aspectX != 0 && aspectY != 0);
			imageView.addHighlightView(rect);
		}

		// Called on the worker thread; the frame is built and attached on the main thread through
		// handler. With exactly one highlight view the new frame gets focus and becomes
		// cropHighlight, which enables saving.
		public void run() {
			imageMatrix = imageView.getImageMatrix();
			scale = 1F / scale;
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateCropRect();
					imageView.invalidate();

					if (imageView.getHighlightViews().size() == 1) {
						cropHighlight = imageView.getHighlightViews().get(0);
						cropHighlight.setFocus(true);
					}
				}
			});
		}
	};

	public boolean isSubmitted() {
		return submitted;
	}

	/**
	 * Shows an indeterminate dialog that cannot be cancelled and runs job on a new thread;
	 * CropTask dismisses it through handler once job ends, even by an exception.
	 */
	private static void runWithProgress(MonitoredActivity activity,
			String title, String message, final Runnable job, Handler handler) {

		ProgressDialog dialog = ProgressDialog.show(activity, title, message,
				true, false);
		new Thread(new CropTask(activity, job, dialog, handler)).start();
	}

	/**
	 * Binds the progress dialog to the activity's lifecycle: hidden while stopped, shown again
	 * when started, dismissed and unregistered on destroy or when the job finishes.
	 */
	private static class CropTask extends MonitoredActivity.EmptyActivityListener implements Runnable {

		private final MonitoredActivity activity;
		private final ProgressDialog progressDialog;

		private final Runnable task;
		private final Handler handler;

		public CropTask(MonitoredActivity activity, Runnable task, ProgressDialog progressDialog, Handler handler) {
			this.activity = activity;
			this.progressDialog = progressDialog;
			this.task = task;
			this.activity.addListener(this);
			this.handler = handler;
		}

		@Override
		public void onActivityDestroyed(MonitoredActivity activity) {
			// Remove dialog and references
			dismissRunnable.run();
			// A dismissal still queued from run is removed, since it has just been done here.
			handler.removeCallbacks(dismissRunnable);
		}

		@Override
		public void onActivityStopped(MonitoredActivity activity) {
			progressDialog.hide();
		}

		@Override
		public void onActivityStarted(MonitoredActivity activity) {
			progressDialog.show();
		}

		@Override
		public void run() {
			try {
				task.run();
			} finally {
				handler.post(dismissRunnable);
			}
		}

		private final Runnable dismissRunnable = new Runnable() {
			@Override
			public void run() {
				activity.removeListener(CropTask.this);
				if (progressDialog.getWindow() != null) {
					progressDialog.dismiss();
				}
			}
		};
	}

	/**
	 * Fits source to outputX by outputY. Without scaleUp and with a side shorter than the output,
	 * the centered part is drawn unscaled on a blank output-sized canvas. Otherwise the source is
	 * scaled to fill the output along its limiting side and the centered region is cut out:
	 * 400x300 into 200x200 uses factor 200 / 300, about 0.67, giving 267x200, cut from x = 33. The
	 * incoming m is overwritten.
	 */
	private static Bitmap cropBitmap(
			Matrix m,
			Bitmap source,
			int outputX,
			int outputY,
			boolean scaleUp,
			boolean recycle
	) {
		int dx = source.getWidth() - outputX;
		int dy = source.getHeight() - outputY;

		// 如果目标比源图片还要大，说明有白边,如果大小都小，说明不需要放大
		if (!scaleUp && (dx < 0 || dy < 0)) {
			// We are not scaling up and one of the bitmap sides is shorter than
			// the output size.
			Bitmap b1 = Bitmap.createBitmap(outputX, outputY,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b1);

			int width = Math.min(outputX, source.getWidth());
			int height = Math.min(outputY, source.getHeight());

			// Centered part no larger than the output: a 100x300 source into 200x200 gives dx =
			// -100 and dy = 100, so the rect (0, 50)-(100, 250) is drawn at (50, 0)-(150, 200).
			Rect source_rect = new Rect(Math.max(0, dx / 2), Math.max(0, dy / 2) , width + Math.max(0, dx / 2), height + Math.max(0, dy / 2));
			
			int dst_x = (outputX - width) / 2;
			int dst_y = (outputY - height) / 2;
			Rect dst_rect = new Rect(dst_x, dst_y, outputX - dst_x, outputY - dst_y);

			canvas.drawBitmap(source, source_rect, dst_rect, null);

			if (recycle) {
				source.recycle();
			}
			return b1;
		} else {
			// A scale factor between 0.9 and 1.0 is close enough to leave the source unscaled
			if(source.getWidth() / (float)source.getHeight() > outputX / (float)outputY){
				float factor = (float) outputY / (float) source.getHeight();
				if(factor >= 0.9f && factor <= 1.0f){
					m = null;
				} else {
					m.setScale(factor, factor);
				}
			}else{
				float factor = (float) outputX / (float) source.getWidth();
				if(factor >= 0.9f && factor <= 1.0f){
					m = null;
				} else {
					m.setScale(factor, factor);
				}
			}
			Bitmap b1 = source;
			if (m != null) {
				// Scale the source with the matrix set above.
				b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
						source.getHeight(), m, true);
			}
			if (recycle && b1 != source) {
				source.recycle();
			}

			// Cuts the centered outputX by outputY region; Math.max keeps an offset at 0 when that
			// side is no larger than the output.
			Bitmap b2 = Bitmap.createBitmap(b1, Math.max(0, b1.getWidth() - outputX) / 2, Math.max(0, b1.getHeight() - outputY) / 2, outputX, outputY);
			if (b2 != b1) {
				if (recycle || b1 != source) {
					b1.recycle();
				}
			}
			return b2;
		}
	}

	private boolean submitted;

	/**
	 * Runs at most once: submitted blocks a second tap, and nothing happens before the frame
	 * exists. Each branch frees the shown bitmaps after copying from them, so the view is then
	 * given the new crop.
	 */
	private void saveCroppedBitmap() {
		if (cropHighlight == null) {
			return;
		}
		if (submitted) {
			return;
		}
		submitted = true;
		Bitmap rectBitmap;

		// Copies the framed pixels 1:1, then fits them with cropBitmap only when both output sides
		// are set and scale is on.
		if (outputX == 0 || outputY == 0 || scale) {
			Rect srcRect = cropHighlight.getCropRect();
			int dx = srcRect.width();
			int dy = srcRect.height();
			rectBitmap = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(rectBitmap);
			Rect dstRect = new Rect(0, 0, dx, dy);
			canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			imageView.recycle();
			bitmap.recycle();

			if (outputX != 0 && outputY != 0 && scale) {
				Matrix m = new Matrix();
				rectBitmap = cropBitmap(m, rectBitmap, outputX, outputY, scaleUp, true);
			}
		} else {
			// Draws into outputX by outputY without scaling: a larger frame is trimmed equally on
			// each side, a smaller one is centered with blank margins. A 300x300 frame into
			// 200x200 gives dx1 = 50, so the source rect shrinks by 50 on each side to 200x200.
			Rect rect = cropHighlight.getCropRect();
			int dx = rect.width();
			int dy = rect.height();

			rectBitmap = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rectBitmap);

			Rect dstRect = new Rect(0, 0, outputX, outputY);
			int dx1 = (dx - dstRect.width()) / 2;
			int dy1 = (dy - dstRect.height()) / 2;
			rect.inset(Math.max(0, dx1), Math.max(0, dy1));
			dstRect.inset(Math.max(0, -dx1), Math.max(0, -dy1));

			canvas.drawBitmap(bitmap, rect, dstRect, null);
			imageView.recycle();
			bitmap.recycle();
		}

		imageView.setImageBitmap(rectBitmap, true);
		imageView.center(true, true);
		imageView.getHighlightViews().clear();

		Bundle myExtrasBundle = new Bundle();
		myExtrasBundle.putString("headfile_tmp", path_tmp);
		try {
			FileOutputStream fo;
			fo = new FileOutputStream(path_tmp);
			rectBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		// The extras hold headfile_tmp, the path that now holds the cropped JPEG.
		Intent intent = new Intent().setAction("inline-data").putExtras(
				myExtrasBundle);
		setResult(RESULT_OK, intent);

		finish();
	}
}
