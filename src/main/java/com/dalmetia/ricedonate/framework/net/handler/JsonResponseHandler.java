/*
 * Turns the raw bytes of ResponseCallback into JSON. onResponse decodes the body as UTF-8 and
 * parses it, and a parse failure is routed through onError, so one reply never reaches both the
 * success hooks and the failure hooks. Each outcome calls four hooks with the same arguments, in a
 * fixed order, so overriding any one of the names sees every reply. The failure hooks always
 * receive null as errorResponse.
 */
package com.dalmetia.ricedonate.framework.net.handler;

import com.dalmetia.ricedonate.framework.net.http.ResponseCallback;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Parses a reply as a JSON object. Callers override one pair of the callbacks below; a reply
 * that is not a JSON object counts as a failure.
 */
public class JsonResponseHandler implements ResponseCallback {

	@Override
	public void onResponse(int statusCode, Header[] headers, byte[] body) {
		JSONObject response;
		try {
			// A null or empty body, a JSON array or plain text all throw here and become a failure
			// with the original status code.
			response = new JSONObject(new String(body, "UTF-8"));
		} catch (Exception e) {
			onError(statusCode, headers, e);
			return;
		}
		// These calls are outside the try, so an exception in one hook skips the hooks after it
		// and is not turned into a failure.
		onSuccess(statusCode, headers, response);
		onRequestSuccess(statusCode, headers, response);
		onRequestSucceeded(statusCode, headers, response);
		handleSuccess(statusCode, headers, response);
	}

	@Override
	public void onError(int statusCode, Header[] headers, Throwable error) {
		onFailure(statusCode, headers, error, null);
		onRequestFailure(statusCode, headers, error, null);
		onRequestFailed(statusCode, headers, error, null);
		handleFailure(statusCode, headers, error, null);
	}

	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	}

	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	}

	public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
	}

	public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	}

	public void onRequestSucceeded(int statusCode, Header[] headers, JSONObject response) {
	}

	public void onRequestFailed(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	}

	public void handleSuccess(int statusCode, Header[] headers, JSONObject response) {
	}

	public void handleFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	}
}
