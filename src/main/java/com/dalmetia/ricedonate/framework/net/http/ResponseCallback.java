/*
 * onResponse receives replies with a status below 300 together with the full body. onError
 * receives everything else, with status 0 and null headers when no reply came at all.
 */
package com.dalmetia.ricedonate.framework.net.http;

import org.apache.http.Header;

/**
 * Receives the outcome of a request sent by HttpClientWrapper, on the main thread.
 */
public interface ResponseCallback {

	void onResponse(int statusCode, Header[] headers, byte[] body);

	void onError(int statusCode, Header[] headers, Throwable error);
}
