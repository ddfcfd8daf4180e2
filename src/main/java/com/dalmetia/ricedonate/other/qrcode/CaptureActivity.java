/*
 * The camera's lifetime follows the activity: onResume opens the camera and starts the preview
 * once the surface exists, and onPause releases it. Frames are pulled one at a time through a
 * one-shot callback that onPreviewFrame re-arms after each failed decode, so at most one frame is
 * decoded at a time.
 */
package com.dalmetia.ricedonate.other.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanner: shows the camera preview and decodes preview frames with zxing until one holds
 * a QR code, then returns RESULT_OK with the decoded text in extra "result". Without a camera it
 * closes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView surfaceView;
	private Camera camera;
	/**
	 * Kept across frames; onCreate limits it to QR codes, so other formats are not tried.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
		surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() returns null when there is no back camera and throws when the camera
			// is busy; both cases end the screen.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			ToastUtil.showMessage("无法打开相机");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		surfaceView.getHolder().addCallback(this);
		// If the surface survived a pause, surfaceCreated will not fire again, so the preview has
		// to start here.
		if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
			startPreview(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing the camera here lets other apps use it; onResume opens it again.
		surfaceView.getHolder().removeCallback(this);
		releaseCamera();
	}

	private void startPreview(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			// Rotates only the preview that is shown; the frame bytes stay in sensor orientation.
			camera.setDisplayOrientation(90);
			camera.startPreview();
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			ToastUtil.showMessage("无法打开相机");
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame arrives for a released camera;
			// camera is then set to null, so startPreview does nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/** Decodes one preview frame; asks for the next one until a code is found. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text == null) {
			// No code in this frame, so ask for exactly one more.
			camera.setOneShotPreviewCallback(this);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("result", text);
		setResult(RESULT_OK, intent);
		finish();
	}

	/** The text of the QR code in a YUV (NV21) frame, or null when there is none. */
	String decode(byte[] data, int width, int height) {
		// Only the luminance plane, the first width*height bytes, is read; a 640x480 frame needs
		// at least 307200 bytes.
		if (data == null || data.length < width * height) {
			return null;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			// Clears the reader's state, so each frame is decoded on its own.
			reader.reset();
		}
	}
}
