/*
 * Uploads one file and a map of text fields as a single multipart/form-data POST on an AsyncTask.
 * upload runs in the background: it picks a random boundary, writes each text part, then streams
 * the file as the img part while publishing percentages. It returns the response body or a
 * sentinel string. On the UI thread, each percentage is reposted as an event with that code.
 * handleResponse then turns the body into a SUCCESS_CODE or FAILURE_CODE event based on its JSON
 * error field.
 */
package com.dalmetia.ricedonate.framework.widgets.upload;

import android.os.AsyncTask;

import com.dalmetia.ricedonate.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Sends one file plus text fields as a multipart POST and reports progress, success and failure as
 * UploadResult events through EventBus.getDefault().c.
 */
public class UploadTask extends AsyncTask {
    /**
     * The random 30-character boundary built in upload is drawn from these characters.
     */
    protected static final char[] ALPHABET = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            .toCharArray();
    private String LINE_END = "\r\n";
    private String BOUNDARY_PREFIX = "--";
    /**
     * This placeholder is replaced in upload before any part is written, and writeTextFields reads
     * the field, so it must run after that step.
     */
    private String boundary = "******";

    protected final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private String url;
    private String filePath;
    private HashMap<String, String> params;
    private int requestCode;

    public UploadTask(String url, String filePath, HashMap<String, String> params, int requestCode) {
        this.filePath = filePath;
        this.url = url;
        this.params = params;
        this.requestCode = requestCode;
    }

    /**
     * Reads to EOF and decodes with the platform default charset; a read error is printed, and
     * whatever was read before it is returned.
     */
    private String readStream(InputStream is) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = -1;
        byte[] buffer = new byte[1024];
        try {
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = new String(bos.toByteArray());
        return result;
    }

    /**
     * Progress and failure share this path: the event code is the percentage or FAILURE_CODE, and
     * the body is empty.
     */
    private void reportProgress(int percentage) {
        postResult("", percentage);
    }

    /**
     * params must not be null; writeBytes keeps only the low byte of each char, so keys in the
     * header come out intact only for Latin-1 characters.
     */
    private void writeTextFields(DataOutputStream outStream)
            throws IOException {
        // Each param becomes its own part; the values are encoded as UTF-8 to match the
        // declared charset.
        Iterator entries = params.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            outStream.writeBytes(BOUNDARY_PREFIX + boundary + LINE_END);
            outStream.writeBytes("Content-Disposition: form-data; name=\""
                    + entry.getKey() + "\" " + LINE_END
                    + "Content-Type: text/plain; charset=UTF-8" + LINE_END);
            outStream.writeBytes(LINE_END);
            outStream.write(((String) entry.getValue()).getBytes("UTF-8"));
            outStream.writeBytes(LINE_END);
        }
    }

    private void postResult(String body, int code) {
        EventBus.getDefault().post(new UploadResult(code, body, requestCode));
    }

    /**
     * The varargs are ignored, and all inputs come from the constructor. Returns the body of a 200
     * response, an empty string for any other status, or the sentinel "network error" after an
     * IOException.
     */
    protected String upload(String... params) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 30; i++) {
            sb.append(ALPHABET[random.nextInt(ALPHABET.length)]);
        }
        boundary = sb.toString();

        String responseJson = "";
        try {
            URL serverUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) serverUrl
                    .openConnection();

            // Timeouts are 5 s to connect and 8 s to read; exceeding either throws an IOException
            // and takes the failure path.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setDoInput(true);// 允许输入流
            conn.setDoOutput(true);// 允许输出流
            conn.setRequestMethod("POST");// 请求方式
            conn.setUseCaches(false);// 不允许使用缓存
            // 设置请求属性
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data" + ";boundary=" + boundary);

            // 得到请求的输出流对象
            OutputStream outputStream = conn.getOutputStream();

            DataOutputStream outStream = new DataOutputStream(outputStream);

            // write text fields for other data
            writeTextFields(outStream);

            // write file fields
            outStream.writeBytes(BOUNDARY_PREFIX + boundary + LINE_END);
            // The filename is the part of the path after the last '/', or the whole path when
            // there is no '/'.
            outStream
                    .writeBytes("Content-Disposition: form-data; name=\"img\"; filename=\""
                            + filePath.substring(filePath.lastIndexOf("/") + 1)
                            + "\""
                            + LINE_END
                            + "Content-Type: application/octet-stream;"
                            + LINE_END
                            + "Content-Transfer-Encoding: binary"
                            + LINE_END);
            outStream.writeBytes(LINE_END);

            // 文件实体内容(文件流形式的内容写进流中)
            // 把文件已流文件的方式，推入到url中
            long totalRead = 0;
            int percent = 0;
            FileInputStream fis = new FileInputStream(filePath);
            // available() is used as the file size for the percentage; a missing file throws
            // FileNotFoundException, which is an IOException and so takes the failure path.
            long fileSize = fis.available();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                // 生成进度条
                // count是每次循环中读取的数据
                // 把每次读取的数据写入到输出流outputStream中
                outputStream.write(buffer, 0, count);
                totalRead += count;
                // Gives the percentage of bytes sent so far: after the first 8192-byte chunk of a
                // 20000-byte file, 8192/20000*100 truncates to 40. publishProgress then passes it
                // to onProgressUpdate on the UI thread.
                percent = (int) (((float) totalRead / (float) fileSize) * 100);
                // 调用进度条的显示
                publishProgress(new Integer[]{percent});
            }

            // close streams
            outStream.writeBytes(LINE_END);
            // Closes the multipart body with the boundary followed by a trailing --.
            outStream.writeBytes(BOUNDARY_PREFIX + boundary + BOUNDARY_PREFIX
                    + LINE_END);

            fis.close();
            outStream.close();

            // Reading the status completes the request; for any status other than 200 the body
            // stays "", which then fails JSON parsing in handleResponse.
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = conn.getInputStream();
                responseJson = readStream(inputStream);
            }

        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logError(e.getMessage());
            // 调用失败
            reportProgress(UploadResult.FAILURE_CODE);
            // The failure event has already been posted from this background thread; the sentinel
            // tells handleResponse not to post a second one.
            return "network error";
        }
        return responseJson;
    }

    /**
     * Runs on the UI thread. A body whose JSON error field is 0 posts SUCCESS_CODE with the whole
     * body; a non-zero error, a missing field, or an empty or unparseable body posts FAILURE_CODE.
     */
    protected void handleResponse(String o) {
        // 判断返回结果
        // 返回数据为'network error'时直接返回
        if (o.equals("network error"))
            return;

        try {
            JSONObject json = new JSONObject(o);
            int error = json.getInt("error");
            if (error == 0) {
                postResult(o, UploadResult.SUCCESS_CODE);
            } else {
                reportProgress(UploadResult.FAILURE_CODE);
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
            reportProgress(UploadResult.FAILURE_CODE);
        }
    }

    protected void updateProgress(Integer... progress) {
        reportProgress(progress[0]);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Uploader passes a String[] to execute, so this cast holds; the array's contents are not
        // used.
        return upload((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResponse((String) o);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // The cast relies on publishProgress being given an Integer[]; its first element is the
        // percentage.
        updateProgress((Integer[]) values);
    }
}
