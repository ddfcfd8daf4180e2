/*
 * Starts an UploadTask for one file and its text fields, then returns at once; the outcome arrives
 * only as UploadResult events carrying requestCode.
 */
package com.dalmetia.ricedonate.framework.widgets.upload;

import java.util.HashMap;

public class Uploader {

    public static void upload(String url, HashMap<String, String> params,
                              String filePath, int requestCode) {
        UploadTask task = new UploadTask(url, filePath, params, requestCode);
        task.execute(new String[0]);
    }
}
