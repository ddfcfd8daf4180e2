/*
 * Compresses a bitmap to JPEG and saves it to a file, lowering the quality until the data fits a
 * byte budget. saveBitmap asks compressBitmap for about 300 KB (1024 * 300 bytes) at width 640 and
 * writes the result. It returns the file, or null if the write fails or leaves an empty file.
 */
package com.dalmetia.ricedonate.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {
	
	// 保存图片
	public static File saveBitmap(Bitmap bmap, String fileName) {
		File file = null;
		// Throws rather than returning null when external storage is not mounted, so callers must
		// catch RuntimeException for that case.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new RuntimeException("没有存储卡");
		}else {
			byte[] compressData = compressBitmap(bmap, 640, 1024 * 300);
			file = new File(fileName);
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(file);
				outputStream.write(compressData);
				outputStream.flush();
				// A missing or zero-length file after the write counts as failure and returns
				// null.
				if(!file.exists() || file.length()<=0){
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				DebugLog.logError(e.getMessage());
				return null;
			}finally{
				// Runs on every path, including the early returns.
				closeQuietly(null, outputStream);
			}
		}
		return file;
	}
	
	// 关闭流
	public static void closeQuietly(InputStream ins, OutputStream os) {
		// Null streams are skipped; an IOException is printed and logged, never rethrown.
		try {
			if(ins != null) {
				ins.close();
			}
			if(os != null) {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.logError(e.getMessage());
		}
	}
	
	/**
	 * <p>Title: compressBitmap</p>
	 * <p>Description: 压缩图片</p>
	 * @param srcBitmap  源文件Bitmap对象
	 * @param width  目标宽度（只用于计算未应用的缩放比例）
	 * @param size  压缩后的大小
	 */
	public static byte[] compressBitmap(Bitmap srcBitmap, int width, int size){
		int w = srcBitmap.getWidth();
		int h = srcBitmap.getHeight();
		float scale = 0.0f;
		if(w>h){
			scale = (float)width/(float)w;
		}else{
			scale = (float)width/(float)h;
		}
		
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 99;
		srcBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Trace from 99: the loop's first pass compresses at 99 again, then at 90, 81 and so on
		// down to 18 and 9. After 9, option reaches 0 and the loop stops, so quality 0 is never
		// used and the result can still be larger than size.
		int option = quality;
		int baoLength = baos.size();
		// 每次循环先按当前质量压缩，再把质量降低 9
		while(option!=0 && baoLength>size){
			if(option < 0){
				option = 0;
			}
			
			baos.reset();
			srcBitmap.compress(Bitmap.CompressFormat.JPEG, option, baos);
			baoLength = baos.size();
			option -= 9;
		}
		System.out.println("压缩后的图片大小："+ baos.size());
		return baos.toByteArray();
	}
}
