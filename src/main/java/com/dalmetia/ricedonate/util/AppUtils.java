/*
 * Static helpers for Android screens and storage: reversible nibble scrambling of ints,
 * local-calendar day arithmetic, QR bitmap rendering through ZXing, paragraph spacing in a
 * TextView, file, bitmap and HTTP I/O, and mapping of ROM type or device brand to labels and keys.
 * The bitmap helpers agree on paths: saveBitmapToExternal, loadCachedBitmap and deleteCachedBitmap
 * all use <external storage root>/<name>.png, while saveCacheBitmap and downloadToCache write into
 * the application's external cache directory. The HTTP methods block the calling thread and report
 * failure as null, false or IOException, depending on the method.
 */
package com.dalmetia.ricedonate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.util.RomDetector.RomType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

public class AppUtils {
	public static boolean sendEnabled = false;
	public static boolean cacheEnabled = false;
	public static boolean downloadEnabled = false;
	public static boolean shareEnabled = false;
	
	private static final byte nibbleMap[] = new byte[] { 6, 8, 10, 1, 12, 9, 13, 4, 14, 0, 2, 7, 3, 15, 11, 5 };
	private static int sequenceNumber = 1;

	private static byte mapNibble(byte nibble) {
		return nibbleMap[nibble];
	}

	// 按半字节查表置换后取反
	public static int permuteNibbles(int n) {
		// Each of the eight 4-bit fields is replaced through nibbleMap in its own position, then
		// the whole word is complemented; for n = 0 every nibble becomes nibbleMap[0] = 6, giving
		// 0x66666666, returned as 0x99999999.
		int result = 0;
		for (int i = 0; i < 8; i++) {
			// Masking with 0xF keeps the table index in 0..15 even for negative n, because only
			// the low four bits of the sign-extended shift are used.
			byte nibble = (byte) ((n >> (i * 4)) & 0xF);
			result = result | (mapNibble(nibble) << (i * 4));
		}
		return ~result;
	}

	private static byte unmapNibble(byte nibble) {
		// Linear search for the table position holding this value; a value not found in the table
		// falls back to 0.
		for (int i = 0; i < nibbleMap.length; i++) {
			if (nibble == nibbleMap[i]) {
				return (byte) i;
			}
		}
		return 0;
	}

	// permuteNibbles 的逆运算
	public static int unpermuteNibbles(int n) {
		// The complement is undone first, mirroring the last step of permuteNibbles; 0x99999999
		// becomes 0x66666666, each 6 is found at index 0, and the result is 0.
		n = ~n;

		int result = 0;
		for (int i = 0; i < 8; i++) {
			byte nibble = (byte) ((n >> (i * 4)) & 0xF);
			result = result | (unmapNibble(nibble) << (i * 4));
		}
		return result;
	}

	/**
	 * Returns local midnight of now's day in epoch ms: the seconds elapsed since local midnight
	 * are subtracted, then /1000*1000 drops leftover milliseconds; 10:30:15.250 minus 37815 s
	 * gives 00:00:00.250, truncated to 00:00:00.000.
	 */
	public static long startOfDay(long now) {
		Date date = new Date(now);

		int shour = date.getHours();
		int smin = date.getMinutes();
		int ssec = date.getSeconds();
		return (now - (ssec + smin * 60 + shour * 3600) * 1000) / 1000 * 1000;
	}
	
	/**
	 * True when compareTime falls from the next local midnight through the one after it, both ends
	 * inclusive, so the first millisecond of the third day still counts.
	 */
	public static boolean isInSecondDay(long sourceTime, long compareTime) {
		long startDay = startOfDay(sourceTime);
		long secondDayTime = startDay + 24 * 60 * 60 * 1000;
		long thirdDayTime = startDay + 48 * 60 * 60 * 1000;
		if (compareTime >= secondDayTime && compareTime <= thirdDayTime) {
			return true;
		}
		return false;
	}
	
	/**
	 * Half-open range from today's local midnight up to but excluding the next midnight, unlike
	 * the inclusive end in isInSecondDay.
	 */
	public static boolean isToday(long sourceTime) {
		long startDay = startOfDay(System.currentTimeMillis());
		long nextDay = startDay + 24 * 60 * 60 * 1000;
		if (sourceTime >= startDay && sourceTime < nextDay) {
			return true;
		}
		return false;
	}

	/**
	 * Both times are snapped to their day start first, so only calendar days count: 23:59 to 00:01
	 * the next day gives 1. The result is negative when compareTime lies on an earlier day, and
	 * int division drops any remainder.
	 */
	public static int daysBetween(long sourceTime, long compareTime) {
		long starDay = startOfDay(sourceTime) / 1000;
		long endDay = startOfDay(compareTime) / 1000;
		long num = (endDay - starDay) * 1000;
		return (int) (num / (24 * 60 * 60 * 1000));
	}

	/**
	 * Crops the ZXing matrix to its dark modules (addBorder with margin 0 removes the quiet zone),
	 * renders black and white pixels, and adds one extra row and column that repeat the last ones,
	 * so the bitmap is one pixel larger each way than the cropped matrix.
	 */
	private static Bitmap matrixToBitmap(BitMatrix matrix) {
		matrix = addBorder(matrix, 0);

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pix = new int[(width + 1) * (height + 1)];

		// 多出的一行一列复制边缘的像素
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
            	pix[y * (width + 1) + x] = matrix.get(x, y)?Color.BLACK:Color.WHITE;
            }
        	pix[height * (width + 1) + x] = pix[(height - 1) * (width + 1) + x];
        }

        // For a QR code the cropped matrix is square, so index height here is also the extra
        // column; this pass runs to y = height so the corner pixel is filled too.
        for (int y = 0; y <= height; y++) {
        	pix[y * (width + 1) + height] = pix[y * (width + 1) + (height - 1)];
        }

		Bitmap bitmap = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.RGB_565);
		bitmap.setPixels(pix, 0, width + 1, 0, 0, width + 1, height + 1);

		return bitmap;
	}

	/**
	 * Returns null when encoding fails. The bitmap's size comes from the cropped symbol plus one
	 * pixel, not directly from width and height, which only size the ZXing matrix.
	 */
	public static Bitmap createQrBitmap(String content, int width, int height) {
		Bitmap bmp = null;
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// UTF-8 lets non-ASCII content be encoded; level H is the highest error correction
			// level ZXing offers.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			
			MultiFormatWriter qr = new MultiFormatWriter();
			BitMatrix matrix = qr.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

			bmp = matrixToBitmap(matrix);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * getEnclosingRectangle gives left, top, width and height of the set bits; the result is that
	 * box plus margin on every side, with the box copied at offset margin, so margin 0 is a plain
	 * crop.
	 */
	private static BitMatrix addBorder(BitMatrix input, int margin) {
		int clipleft = margin * 2;
		int[] rec = input.getEnclosingRectangle();

		int resWidth = rec[2] + clipleft;
		int resHeight = rec[3] + clipleft;

		BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);

		resMatrix.clear();
		for (int i = margin; i < resWidth - margin; ++i) {
			for (int j = margin; j < resHeight - margin; ++j) {
				if (input.get(i - margin + rec[0], j - margin + rec[1])) {
					resMatrix.set(i, j);
				}
			}
		}

		return resMatrix;
	}

	/**
	 * Returns an empty string, after logging, when the package lookup fails.
	 */
	public static String getAppVersionName() {
		String versionName = "";
		PackageManager pm = DonateApplication.getInstance().getPackageManager();
		PackageInfo pinfo = null;
		try {
			pinfo = pm.getPackageInfo(DonateApplication.getInstance().getPackageName(), 16384);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			DebugLog.logError(e.getMessage());
		}

		if (pinfo != null)
			versionName = pinfo.versionName;

		return versionName;
	}

	/**
	 * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8; any
	 * exception is logged and yields "".
	 */
	public static String readAssetText(Context context, String filename) {
		String result = "";
		try {
			InputStream in = context.getResources().getAssets().open(filename);
			int lenght = in.available();
			byte[] buffer = new byte[lenght];
			in.read(buffer);

			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception ex) {
			DebugLog.logError(ex.getMessage());
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Text without "\n" is set unchanged. Otherwise "\r" is removed, blank lines collapse and each
	 * "\n" becomes "\n\r"; the "\r" after each break carries a 1-pixel-wide image span whose
	 * height sets the paragraph gap. "a\n\nb" becomes "a\n\rb", break at 1, span on index 2.
	 */
	public static void setParagraphText(Context context, TextView textView, String text, int separateSpacing, int lineSpacing) {
		if (!text.contains("\n")) {
			textView.setText(text);
			return;
		}

		text = text.replace("\r", "");
		// Repeated because one replace pass turns "\n\n\n" into "\n\n", not "\n".
		while (text.contains("\n\n")) {
			text = text.replace("\n\n", "\n");
		}
		
		text = text.replace("\n", "\n\r");

		int startPos = text.indexOf("\n\r");
		List<Integer> posArray = new ArrayList<Integer>();
		posArray.add(startPos);

		// Stepping past each found "\n\r" pair keeps the next search from matching the same pair.
		while (startPos != -1) {
			startPos += 2;
			startPos = text.indexOf("\n\r", startPos);
			if (startPos != -1)
				posArray.add(startPos);
		}
		
		float density = context.getResources().getDisplayMetrics().density;
		Drawable spaceImage = ContextCompat.getDrawable(context, R.drawable.paragraph_space);
		float imageHeight = textView.getLineHeight();
		// The line height has the lineSpacing dp removed and is scaled down, then the difference
		// between separateSpacing and lineSpacing, converted to pixels by the display density, is
		// added as the span's height.
		double oldLineSpacing = (imageHeight - lineSpacing * density) / 1.2;
		spaceImage.setBounds(0, 0, 1, (int) (oldLineSpacing + (separateSpacing - lineSpacing) * density));

		SpannableString spannableString = new SpannableString(text);
		for (int pos : posArray) {
			spannableString.setSpan(new ImageSpan(spaceImage), pos + 1, pos + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		textView.setText(spannableString);
	}

	/**
	 * Children are deleted before their directory because File.delete only removes empty
	 * directories. A path that does not exist is not a directory, so it just goes to delete; any
	 * exception is logged and rethrown wrapped.
	 */
	public static void deleteRecursively(String path) throws Exception {
		try {
			File file = new File(path);
			if (!file.isDirectory()) {
				file.delete();
			} else if (file.isDirectory()) {
				String[] filelist = file.list();
				for (int i = 0; i < filelist.length; i++) {
					File delfile = new File(path + "/" + filelist[i]);
					if (!delfile.isDirectory()) {
						delfile.delete();
					} else if (delfile.isDirectory()) {
						deleteRecursively(path + "/" + filelist[i]);
					}
				}
				file.delete();
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
			throw new Exception(e);
		}
	}

	/**
	 * Prefix test only: a string counts if it starts with "http", "file" or "about:back", so
	 * "httpfoo" passes as well.
	 */
	public static boolean isWebUrl(String url) {
		if (url.indexOf("http") == 0 || url.indexOf("https") == 0 || url.indexOf("file") == 0 || url.indexOf("about:back") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes <external storage root>/<fileName>.png at full PNG quality, the path loadCachedBitmap
	 * and deleteCachedBitmap read and remove; does nothing when storage is not mounted and only
	 * logs I/O errors.
	 */
	public static void saveBitmapToExternal(String fileName, Bitmap bm) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File MEDIA_MOUNTED_EXT_CONTENT = Environment.getExternalStorageDirectory();
			FileOutputStream fos = null;
			try {
	            fos = new FileOutputStream(MEDIA_MOUNTED_EXT_CONTENT + "/" + fileName + ".png");
	            if (fos != null) {
	                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
	            }
	        } catch (IOException e) {
	        	DebugLog.logError(e.getMessage());
	        } finally {
	            try {
	            	if (fos != null) {
	            		fos.close();
	            		fos.flush();
	            	}
	            } catch (IOException e) {
	            	DebugLog.logError(e.getMessage());
	            }
	        }
		}
	}

	public static boolean saveCacheBitmap(Bitmap bm) {
		String cacheBitmapPath = getCacheBitmapPath();
		return saveBitmapAsPng(bm, cacheBitmapPath);
	}

	/**
	 * Returns false when storage is not mounted or the file cannot be opened; true once the bitmap
	 * has been handed to compress.
	 */
	public static boolean saveBitmapAsPng(Bitmap bm, String filePath) {
		boolean ret = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filePath);
				if (fos != null) {
					bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
					ret = true;
				}
			} catch (IOException e) {
				DebugLog.logError(e.getMessage());
			} finally {
				try {
					if (fos != null) {
						fos.close();
						fos.flush();
					}
				} catch (IOException e) {
					DebugLog.logError(e.getMessage());
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap loadCachedBitmap(String fileName) {
		Bitmap bm = null;
        bm =  BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/" + fileName + ".png");   
        return bm;
	}
	
	public static Bitmap loadBitmapFromUrl(String imageUrl) {
		Bitmap bitmap = null;
		if (imageUrl.contains("http://") || imageUrl.contains("https://")) {
			if (imageUrl.lastIndexOf(".") != -1) {
				bitmap = downloadBitmap(imageUrl);
			}
		}
		return bitmap;
	}
	
	public static void deleteCachedBitmap(String fileName) {
		String path = Environment.getExternalStorageDirectory() + "/" + fileName + ".png";
		File file = new File(path);
		if (file.exists())
			file.delete();
	}

	/**
	 * Re-encodes the downloaded image as JPEG at quality 100 whatever its source format; false
	 * when download, decoding or writing fails.
	 */
	public static boolean downloadImageAsJpeg(String imageUrl, String savePath) {
		boolean ret = false;
		Bitmap bitmap = loadBitmapFromUrl(imageUrl);
		if (bitmap != null) {
			try {
				OutputStream out = new FileOutputStream(savePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				ret = true;
			} catch (Exception ex) {
				DebugLog.logError(ex.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Any failure, including a body that cannot be decoded, yields null after logging.
	 */
	private static Bitmap downloadBitmap(String imageUrl) {
		Bitmap image = null;
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception ex) {
			DebugLog.logError(ex.getMessage());
		}
		return image;
	}

	/**
	 * Copies the body to downloadPath in 4096-byte chunks; a non-200 response throws IOException
	 * carrying the code before the output file is created, and connecting is limited to 20
	 * seconds.
	 */
	public static void downloadFile(String fileUrl, String downloadPath) throws IOException {
		int WEIGHTS = 4096; // 用来下载存储的临时数据，相当于缓冲作用

		URL url = new URL(fileUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(20000);
		InputStream in = null;
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode());
		in = conn.getInputStream();
		byte[] bs = new byte[WEIGHTS];
		int len; // 临时数据
		FileOutputStream out = new FileOutputStream(downloadPath); // 写入指定的文件中
		// Only a 200 response reaches this point, so `in` is set.
		while ((len = in.read(bs)) != -1) {
			out.write(bs, 0, len); // 将缓冲的数据写入到文件中
		}
		out.close();
	}

	/**
	 * Unrecognised ROM types keep the generic Android label.
	 */
	public static String getRomBrandName() {
		String romName = "安卓";

		RomType romType = RomDetector.getRomType();
		if (romType.equals(RomType.EMUI_ROM)) {
			romName = "华为";
		} else if (romType.equals(RomType.MIUI_ROM)) {
			romName = "小米";
		} else if (romType.equals(RomType.FLYME_ROM)) {
			romName = "魅族";
		} else if (romType.equals(RomType.VIVO_ROM)) {
			romName = "VIVO";
		} else if (romType.equals(RomType.OPPO_ROM)) {
			romName = "OPPO";
		} else if (romType.equals(RomType.SAMSUNG_ROM)) {
			romName = "三星";
		}

		return romName;
	}

	/**
	 * Falls back to "/" when external storage is not mounted; a reported "/mnt/flash" root is
	 * replaced by the first existing of "/mnt/sdcard" and "/sdcard", else "/".
	 */
	public static String getStorageRoot() {
		String path = "/";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
			if (path == null) {
				path = "/";
			} else {
				if ("/mnt/flash".equalsIgnoreCase(path)) {
					path = "/mnt/sdcard";
					if (!new File(path).exists()) {
						path = "/sdcard";
						if (!new File(path).exists()) {
							path = "/";
						}
					}
				}
			}
		}
		return path;
	}

	/**
	 * Creates the "rice" folder under the storage root if absent and returns its path with a
	 * trailing slash; a "/" root gives "//rice/", which the file system resolves as "/rice/".
	 */
	public static String ensureRiceDirectory() {
		String root = getStorageRoot();
		String camDir = root + "/rice/";
		File fs = new File(camDir);
		if (!fs.exists()) {
			fs.mkdirs();
		}
		return camDir;
	}

	/**
	 * The file name is fixed, so each saveCacheBitmap call overwrites the previous cached bitmap.
	 */
	public static String getCacheBitmapPath() {
		String cacheDirectory = DonateApplication.getInstance().getExternalCacheDir().getAbsolutePath();
		return cacheDirectory.concat("/cache_bitmap.png");
	}

	/**
	 * Joins the UUID's hex groups without hyphens; substring(0, 7) keeps only 7 of the first 8 hex
	 * digits, so the id has 31 characters.
	 */
	public static String generateRandomId() {
		String rnd = UUID.randomUUID().toString();
		return rnd.substring(0, 7) + rnd.substring(9, 13) + rnd.substring(14, 18) + rnd.substring(19, 23) + rnd.substring(24);
	}

	/**
	 * True only when an active network exists and is connected; roaming networks count as
	 * connected too.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conman.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.isRoaming()) {
			return true;
		}
		return true;
	}

	/**
	 * Returns 0 when the file cannot be read, the tag is missing, or the orientation is anything
	 * other than the three pure rotations.
	 */
	public static int getExifRotation(String filepath) {
		int digree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException e) {
		}
		if (exif != null) {
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (ori != -1) {
				switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					digree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					digree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					digree = 270;
					break;
				}
			}
		}
		return digree;
	}

	/**
	 * Each branch accepts either the detected ROM type or the manufacturer brand, compared
	 * case-insensitively; the first matching branch in order wins and "other" is the default.
	 */
	public static String getBrandKey() {
		String brandKey = "other";
		String brandName = DeviceInfo.getBrand();
		RomType romType = RomDetector.getRomType();
		if (romType.equals(RomType.EMUI_ROM) || "huawei".equalsIgnoreCase(brandName) || "honor".equalsIgnoreCase(brandName)) {
			brandKey = "huawei";
		} else if (romType.equals(RomType.MIUI_ROM)|| "xiaomi".equalsIgnoreCase(brandName)) {
			brandKey = "xiaomi";
		} else if (romType.equals(RomType.FLYME_ROM)|| "meizu".equalsIgnoreCase(brandName)) {
			brandKey = "meizu";
		} else if (romType.equals(RomType.VIVO_ROM)|| "vivo".equalsIgnoreCase(brandName)) {
			brandKey = "vivo";
		} else if (romType.equals(RomType.OPPO_ROM)|| "oppo".equalsIgnoreCase(brandName)) {
			brandKey = "oppo";
		} else if (romType.equals(RomType.SAMSUNG_ROM)|| "samsung".equalsIgnoreCase(brandName)) {
			brandKey = "samsung";
		} 
		return brandKey;
	}

	public static boolean isOwnSiteUrl(String url) {
		boolean ret = false;
		String[] items = url.split("/");
		if (items.length >= 3) {
			String hostUrl = items[2] + "/";
			if(hostUrl.equals("charity.example/") || hostUrl.endsWith(".charity.example/")) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Takes a zero-based index and returns the Chinese numeral one greater: 0 gives "一", 11 gives
	 * "十二"; anything outside 0..11 yields "".
	 */
	public static String chineseNumeral(int num) {
		String numStr = "";
		switch (num) {
			case 0:
				numStr = "一";
				break;
			case 1:
				numStr = "二";
				break;
			case 2:
				numStr = "三";
				break;
			case 3:
				numStr = "四";
				break;
			case 4:
				numStr = "五";
				break;
			case 5:
				numStr = "六";
				break;
			case 6:
				numStr = "七";
				break;
			case 7:
				numStr = "八";
				break;
			case 8:
				numStr = "九";
				break;
			case 9:
				numStr = "十";
				break;
			case 10:
				numStr = "十一";
				break;
			case 11:
				numStr = "十二";
				break;
		}
		return numStr;
	}
	/**
	 * Always names the file <fileName>.png in the external cache directory, whatever the content;
	 * download errors propagate as IOException.
	 */
	public static String downloadToCache(String fileUrl, String fileName) throws IOException {
		String cacheDirectory = DonateApplication.getInstance().getExternalCacheDir().getAbsolutePath();
		String filepath = cacheDirectory.concat("/" + fileName + ".png");
		AppUtils.downloadFile(fileUrl, filepath);
		return filepath;
	}

	/**
	 * Braces are removed wherever they appear, and splitting on "=" with limit 2 keeps later "="
	 * in the value, so "{a=1, b=x=y}" gives a→1 and b→x=y; a repeated key keeps its last value,
	 * and "" or "{}" gives an empty map.
	 */
	public static HashMap<String, String> parseParamMap(String paramString) {
		HashMap<String, String> map = new HashMap<String, String>();
		paramString = paramString.replace("{", "");
		paramString = paramString.replace("}", "");
		// Expects the "{k=v, k2=v2}" form produced by Map.toString. Any non-empty pair with no "="
		// throws ArrayIndexOutOfBoundsException.
		String[] pairs = paramString.split(", ");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0)
				continue;
			String[] paramPair = pairs[i].split("=", 2);
			map.put(paramPair[0], paramPair[1]);
		}
		return map;
	}

}
