package com.torletor.demo.frame.social;

/**
 * Outcome of one share sent to an outside app.
 */
public interface ShareCallback {
	void onComplete();

	void onError(String message);

	void onCancel();
}
