/*
 * UploadTask posts this on EventBus: code holds a progress percentage, SUCCESS_CODE or
 * FAILURE_CODE, body holds the response or is empty, and tag holds the caller's requestCode.
 */
package com.dalmetia.ricedonate.framework.widgets.upload;

public class UploadResult {
    public static int SUCCESS_CODE = 101;
    public static int FAILURE_CODE = -1;

    public int code;
    public String body;
    public int tag;

    public UploadResult(int code, String body, int tag) {
        this.code = code;
        this.body = body;
        this.tag = tag;
    }
}
