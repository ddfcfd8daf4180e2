/*
 * Base activity that owns the WebView and lets subclasses add long-press saving of images;
 * bindLongClickSave must be called after webView is assigned. A long press on an image records its
 * URL in imageUrl and offers a save dialog, whose button starts SaveImageTask. The task writes the
 * image into the external Download folder, either by decoding inline base64 data or by downloading
 * it over HTTP, then asks the media scanner to index the file and shows the result as a toast.
 */
package com.dalmetia.ricedonate.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Pattern;

public class MBaseWebViewActivity extends MBaseActivity {

    protected WebView webView;
    /**
     * Written by the long-press handler and read later by SaveImageTask on a background thread;
     * each new long press overwrites it.
     */
    private String imageUrl;

    /**
     * 下载图片
     */
    private void downloadFile(String fileUrl, String filePath) throws IOException {
        // Uses GET with a 20-second connect timeout and copies the body in 4 KB chunks into
        // filePath, replacing any existing file.
        URL url = new URL(fileUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(20 * 1000);
        InputStream inputStream = null;
        if (conn.getResponseCode() == 200) {
            inputStream = conn.getInputStream();
        }
        byte[] buffer = new byte[1024 * 4];
        int len = 0;
        FileOutputStream outStream = new FileOutputStream(filePath);
        while ((len = inputStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
    }

    /**
     * 保存base64图片
     */
    private void saveBase64Image(String base64, String filePath) throws IOException {
        // Flag 0 is Base64.DEFAULT. The decoded image is always re-encoded as JPEG at quality 100,
        // whatever its original format.
        byte[] buffer = Base64.decode(base64, 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        OutputStream outStream = new FileOutputStream(filePath);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        outStream.close();
    }

    /**
     * 绑定长按保存图片事件
     */
    protected void bindLongClickSave() {
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                WebView.HitTestResult result = ((WebView) view).getHitTestResult();
                // Only plain image hits open the dialog; every other hit type is ignored.
                switch (result.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                        imageUrl = result.getExtra(); // 图片的URL
                        (new SelectDialog(MBaseWebViewActivity.this))
                                .addButton(0, "保存照片", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        (new SaveImageTask()).execute();
                                    }
                                })
                                .buildContent().show();
                        break;
                    default:
                        break;
                }
                // Returning false lets the WebView go on with its own long-press handling.
                return false;
            }
        });
    }
    /**
     * background call function
     */
    private class SaveImageTask extends AsyncTask<String, Integer, String> {

        /**
         * 保存图片
         */
        protected String saveImage(String... arg0) {
            String msg = "保存成功！";
            try {
                String rootPath = Environment.getExternalStorageDirectory().toString() + "/Download";
                File dir = new File(rootPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String filePath = "";
                String regex = "data:.+;base64,.+";
                // A data URI of the form "data:...;base64,..." is decoded locally; anything else
                // is treated as an address to download.
                if (Pattern.matches(regex, imageUrl)) {
                    // base64图片直接转换
                    int dot = imageUrl.indexOf(",");
                    String base64 = imageUrl.substring(dot);
                    filePath = rootPath + "/" + (new Date().getTime()) + ".jpg";
                    saveBase64Image(base64, filePath);
                } else {
                    // http图片直接下载
                    String path = Uri.parse(imageUrl).getPath();
                    // Keeps the extension of the last path segment: ".../pic.large.png" gives
                    // "<millis>.png", and a name without a dot gives no extension.
                    String name = path == null ? "" : path.substring(path.lastIndexOf("/") + 1);
                    int dot = name.lastIndexOf(".");
                    File target = new File(rootPath + "/" + (new Date().getTime())
                            + (dot != -1 ? name.substring(dot) : ""));
                    // The download runs only if the canonical target lies inside the Download
                    // folder; otherwise failure is reported and nothing is fetched.
                    if (target != null && target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        filePath = target.getPath();
                        downloadFile(imageUrl, filePath);
                    } else {
                        msg = "保存失败！";
                    }
                }

                // Asks the media scanner to index the saved file so that gallery apps can see it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(new File(filePath)));
                sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                msg = "保存失败！";
                DebugLog.logError(e.getMessage());
            }

            return msg;
        }

        /**
         * 显示结果
         */
        protected void showResult(String result) {
            ToastUtil.showMessage(result);
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Runs off the UI thread; execute() passes no arguments, so the image source comes
            // only from imageUrl.
            return saveImage(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, where the success or failure toast is shown.
            showResult(result);
        }
    }

}
