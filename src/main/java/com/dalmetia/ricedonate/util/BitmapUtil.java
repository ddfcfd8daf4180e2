/*
 * Loads bitmaps from a content Uri, a file path or a URL, and starts the avatar crop screen. The
 * Uri loader opens the image three times. A bounds-only decode gives its size, and setSampleSize
 * turns that into a downsampling factor against the screen. An EXIF read gives the rotation, then
 * the image is decoded and turned if needed. Failures are printed and give null rather than an
 * exception.
 */
package com.dalmetia.ricedonate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.dalmetia.ricedonate.self.page.CropAvatarActivity;

import java.io.File;
import java.io.FileNotFoundException;

public class BitmapUtil {

	/**
	 * 加载图片
	 */
	public static Bitmap loadBitmap(Context context, Uri uri) {
	
		// These defaults matter on failure. If the bounds pass fails, width and height stay 0,
		// setSampleSize then picks 0, and BitmapFactory decodes at full size; degree 0 means no
		// rotation.
		int optionWidth = 0, optionHeight = 0, degree = 0;

		BitmapFactory.Options op = new BitmapFactory.Options();
		// The bounds-only decode fills outWidth and outHeight without allocating pixels.
		op.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, op);
			optionWidth = op.outWidth;
			optionHeight = op.outHeight;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		BitmapFactory.Options opBitmap = new BitmapFactory.Options();
		setSampleSize(context, opBitmap, optionWidth, optionHeight);

		java.io.InputStream exifStream = null;
		try {
			ExifInterface exifInterface;
			// From Android N, ExifInterface reads a stream, so content Uris work. Earlier versions
			// take only a file path, here uri.getPath(), which fits file Uris.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				exifStream = context.getContentResolver().openInputStream(uri);
				exifInterface = new ExifInterface(exifStream);
			} else {
				exifInterface = new ExifInterface(uri.getPath());
			}
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			// Only the three pure rotations are handled; flipped or transposed orientations keep
			// degree 0.
			switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (exifStream != null) {
				try {
					exifStream.close();
				} catch (Exception e) {
				}
			}
		}
		 
		Bitmap newBitmap = null;
		try {
			// Rotating makes a second bitmap, and the decoded one is recycled afterwards to free
			// its pixels early; with 90 or 270 degrees, width and height swap.
			if(degree != 0) {
				Bitmap bitmapTemp = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, opBitmap);
				Matrix matrix = new Matrix();
				matrix.setRotate(degree);
				newBitmap = Bitmap.createBitmap(bitmapTemp, 0, 0, bitmapTemp.getWidth(), bitmapTemp.getHeight(), matrix, true);
				if(!bitmapTemp.isRecycled()) {
					bitmapTemp.recycle();
				}
			}else {
				newBitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, opBitmap);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return newBitmap;
	}
	
	public static Bitmap loadBitmapFromPath(String path) {
		Bitmap bitmap = null;
		if(path!=null){
			File file = new File(path);
			if(file!=null && file.exists()){
				bitmap = BitmapFactory.decodeFile(path);
			}
		}
		return bitmap;
	}
	
	/**
	 * Starts CropAvatarActivity for a result, asking for a circular 1:1 crop scaled to 640 by 640
	 * and saved at cropFilePath under headfile_tmp. The result comes back to onActivityResult
	 * under src_gallery_path_code.
	 */
	public static void startCropActivity(Activity activity, String cropFilePath, int src_gallery_path_code) {
		Intent intent = new Intent(activity, CropAvatarActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("circleCrop", "true");
		bundle.putBoolean("scale", true);
        bundle.putInt("aspectX", 1);
        bundle.putInt("aspectY", 1);
        bundle.putInt("outputX", 640);
        bundle.putInt("outputY", 640);
        bundle.putString("headfile_tmp", cropFilePath);
        intent.putExtras(bundle);
		activity.startActivityForResult(intent, src_gallery_path_code);
	}
	
	/**
	 * Downloads the image at url and decodes it at 1/sampleSize of its size (the institution pages'
	 * header backgrounds). Blocks, so callers run it off the main thread; null on any failure.
	 */
	public static Bitmap loadBitmap(String url, int sampleSize) {
		java.io.InputStream in = null;
		try {
			java.net.URLConnection connection = new java.net.URL(url).openConnection();
			// Connecting and reading each give up after 15 seconds; the exception this raises
			// leads to the null return.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			in = connection.getInputStream();
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = sampleSize;
			return BitmapFactory.decodeStream(in, null, op);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Compares image and screen in the same orientation: when both are portrait or both landscape,
	 * image height is set against screen height, and otherwise the sides are crossed. Example: a
	 * 4000x3000 photo on a 1080x1920 screen takes the crossed branch, min(4000/1920, 3000/1080) =
	 * min(2, 2) = 2. Integer division rounds down, so an image smaller than the screen gets 0 and
	 * decodes at full size; square images always take the crossed branch.
	 */
	private static void setSampleSize(Context context, BitmapFactory.Options op, int optionWidth, int optionHeight) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if((optionHeight > optionWidth && metrics.heightPixels > metrics.widthPixels) || (optionHeight < optionWidth && metrics.heightPixels < metrics.widthPixels)) {
			op.inSampleSize = Math.min(optionHeight / metrics.heightPixels, optionWidth / metrics.widthPixels);
		}else {
			op.inSampleSize = Math.min(optionWidth / metrics.heightPixels, optionHeight / metrics.widthPixels);
		}
		op.inJustDecodeBounds = false;
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha.
		op.inPreferredConfig = Bitmap.Config.RGB_565;
	}
}
