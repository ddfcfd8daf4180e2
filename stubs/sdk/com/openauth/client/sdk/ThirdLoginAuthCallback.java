package com.openauth.client.sdk;

/**
 * Stand-in for the Xiaomi/Huami third-party login SDK's callback, which is not to be had here.
 */
public interface ThirdLoginAuthCallback<T> {
    void onResult(T result);
}
