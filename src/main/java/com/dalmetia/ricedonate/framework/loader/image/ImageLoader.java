/*
 * The work runs as an AsyncTask. The URL reaches doInBackground on a worker thread, where the body
 * is read into memory and decoded. Percentages go through publishProgress and arrive in
 * onProgressUpdate on the main thread, and the bitmap arrives in onPostExecute. The volatile
 * stopped flag is the state shared between stop() on the main thread and the read loop on the
 * worker. Both main-thread hooks check that flag before calling out. Set the progress listener
 * before execute, or updates published before it is set are lost.
 */
package com.dalmetia.ricedonate.framework.loader.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalmetia.ricedonate.framework.widgets.imageview.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one image URL on a background thread and hands the decoded bitmap (null on any
 * failure) to its callback on the main thread. Progress in percent goes to the progress listener
 * when the server gives a length. After stop() or cancel() nothing is delivered.
 */
public class ImageLoader extends AsyncTask<String, Integer, Bitmap> {

	public interface Callback {
		void onBitmapLoaded(Bitmap bitmap);
	}

	/**
	 * Milliseconds. The limit applies to connecting and to each read separately, so a slow
	 * download can take longer than this in total.
	 */
	private static final int TIMEOUT = 15000;

	private Callback callback;
	private ProgressListener progressListener;
	/**
	 * Volatile because stop() writes it on the main thread while the read loop polls it on the
	 * worker thread.
	 */
	private volatile boolean stopped = false;

	public ImageLoader(Callback callback) {
		this.callback = callback;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Drops the callback, so a download still running ends without a result.
	 */
	public void stop() {
		stopped = true;
		callback = null;
		progressListener = null;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// A missing or empty URL gives a null bitmap without any network access.
		if (urls == null || urls.length == 0 || urls[0] == null || urls[0].length() == 0) {
			return null;
		}
		InputStream in = null;
		URLConnection connection = null;
		try {
			connection = new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Only HTTP connections get a status check; for those, any status other than 200 ends
			// with null.
			if (connection instanceof HttpURLConnection
					&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// This is -1 when the server sends no length; the buffer then starts at 8192 bytes and
			// no progress is published.
			int length = connection.getContentLength();
			in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 8192);
			byte[] buffer = new byte[8192];
			int read;
			int total = 0;
			int lastPercent = -1;
			while ((read = in.read(buffer)) != -1) {
				// Checked once per chunk, so a stop takes effect at the next read; a read that is
				// blocked still waits up to TIMEOUT.
				if (stopped || isCancelled()) {
					return null;
				}
				out.write(buffer, 0, read);
				total += read;
				if (length > 0) {
					// Long arithmetic keeps total * 100 from overflowing int on large files. For
					// example, length 20000 and total 8192 give 40. Only changes are published.
					int percent = (int) (total * 100L / length);
					if (percent != lastPercent) {
						lastPercent = percent;
						publishProgress(percent);
					}
				}
			}
			byte[] data = out.toByteArray();
			// Bytes that are not a decodable image give null here.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// The stopped check covers an update queued before stop() but delivered after it.
		if (!stopped && progressListener != null && values.length > 0) {
			progressListener.onProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null bitmap still reaches the callback, so callers must handle it.
		if (!stopped && callback != null) {
			callback.onBitmapLoaded(bitmap);
		}
	}
}
