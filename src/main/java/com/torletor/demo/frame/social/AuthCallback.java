package com.torletor.demo.frame.social;

/**
 * Outcome of signing in to an outside app before sharing through it.
 */
public interface AuthCallback {
	void onAuthorized();

	void onAuthFailed(String message);

	void onAuthCancelled();
}
