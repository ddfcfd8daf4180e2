/*
 * get and post build an Apache request, and send runs it on a pooled worker thread through the one
 * client. The worker reads the whole body into memory and posts either onResponse or onError to a
 * Handler on the main looper. A status of 300 or above counts as an error even though its body was
 * read. setTimeout changes the params of the shared client, so it affects every later request sent
 * through this instance.
 */
package com.dalmetia.ricedonate.framework.net.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests through one shared HttpClient on background threads and hands each outcome to
 * its callback on the main thread.
 */
public class HttpClientWrapper {
	/**
	 * The pooling manager lets the pool's threads run requests on this one client at the same
	 * time.
	 */
	private final DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
	/**
	 * The cached pool creates threads on demand with no upper bound, so many requests at once mean
	 * many threads.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Milliseconds, used both for connecting and for waiting on socket reads.
	 */
	public void setTimeout(int timeout) {
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
	}

	public DefaultHttpClient getClient() {
		return client;
	}

	public void get(String url, RequestParams params, ResponseCallback callback) {
		String query = params == null ? "" : params.toString();
		if (query.length() > 0) {
			url = url + (url.indexOf("?") == -1 ? "?" : "&") + query;
		}
		send(new HttpGet(url), callback);
	}

	public void post(String url, RequestParams params, ResponseCallback callback) {
		HttpPost post = new HttpPost(url);
		// With null params the post is sent without a body.
		if (params != null) {
			post.setEntity(params.getEntity());
		}
		send(post, callback);
	}

	private void send(final HttpUriRequest request, final ResponseCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// These stay at 0 and null when execute throws before any reply, so network
				// failures reach onError with status 0 and null headers.
				int statusCode = 0;
				Header[] headers = null;
				try {
					HttpResponse response = client.execute(request);
					statusCode = response.getStatusLine().getStatusCode();
					headers = response.getAllHeaders();
					// The body is read in full before the status check, which consumes the entity
					// in every case.
					byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
					if (statusCode >= 300) {
						// The error carries the status line as its message, such as "HTTP/1.1 404
						// Not Found".
						deliverError(callback, statusCode, headers, new Exception(response.getStatusLine().toString()));
					} else {
						deliverResponse(callback, statusCode, headers, body);
					}
				} catch (Exception e) {
					deliverError(callback, statusCode, headers, e);
				}
			}
		});
	}

	private void deliverResponse(final ResponseCallback callback, final int statusCode, final Header[] headers, final byte[] body) {
		// Posting to the main looper lets callbacks touch views. Results arrive in the order their
		// requests finish, not the order they were sent.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResponse(statusCode, headers, body);
			}
		});
	}

	private void deliverError(final ResponseCallback callback, final int statusCode, final Header[] headers, final Throwable error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onError(statusCode, headers, error);
			}
		});
	}
}
