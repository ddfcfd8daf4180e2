/*
 * All account fields read null or zero, since no sign-in ever succeeds here.
 */
package com.openauth.client.sdk;

/**
 * Stand-in for the Xiaomi/Huami third-party login SDK's result, which is not to be had here.
 * The stand-in only ever makes error results.
 */
public class ThirdLoginAuthResult {

    private final int errorCode;
    private final String errorMessage;

    ThirdLoginAuthResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean hasError() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getUserId() {
        return null;
    }

    public String getAccessToken() {
        return null;
    }

    public int getExpiresIn() {
        return 0;
    }

    public String getMacKey() {
        return null;
    }

    public String getMacAlgorithm() {
        return null;
    }
}
