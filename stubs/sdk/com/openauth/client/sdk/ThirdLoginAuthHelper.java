/*
 * Only the callback is kept; the activity, app id and skip flag are dropped, and
 * handleActivityResult does nothing.
 */
package com.openauth.client.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Xiaomi/Huami third-party login SDK, which is not to be had here. The Mi Fit
 * app it signs in through is never installed, so authorize() reports error 10014 (app not
 * installed) to the callback.
 */
public class ThirdLoginAuthHelper {

    public static final int ERROR_APP_NOT_INSTALLED = 10014;

    private ThirdLoginAuthCallback<ThirdLoginAuthResult> callback;

    public ThirdLoginAuthHelper(Activity activity) {
    }

    public ThirdLoginAuthHelper setSkipConfirm(boolean skipConfirm) {
        return this;
    }

    public ThirdLoginAuthHelper setAppId(String appId) {
        return this;
    }

    public ThirdLoginAuthHelper setCallback(ThirdLoginAuthCallback<ThirdLoginAuthResult> callback) {
        this.callback = callback;
        return this;
    }

    public void authorize(Activity activity) {
        if (callback != null) {
            callback.onResult(new ThirdLoginAuthResult(ERROR_APP_NOT_INSTALLED, "app not installed"));
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
