/*
 * Keeps the wristband account's tokens and user id in static fields and exchanges them with two
 * back ends. startSession stores the tokens and the caller's Handler. It then fetches the band
 * profile on a new thread to fill userId and posts 175 to that Handler. saveTokens, loadTokens and
 * clearTokens copy the five fields to and from one preferences group. uploadTokens sends them to
 * the app server and reports 38 or 39 to the Handler stored by startSession. trackStepShare and
 * fetchUserById are separate app-server requests that report to the Handler passed into each call.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MiBandManager
{

    /**
     * All five token fields start empty, and getUserId treats an empty userId as not yet loaded.
     */
    private static String userId = "";
    private static String accessToken = "";
    private static String refreshToken = "";
    private static String expiresIn = "";
    private static String tokenType = "";

    /**
     * Set only by startSession; the profile thread and uploadTokens report their results through
     * it.
     */
    private static Handler handler = null;

    /**
     * Falls back to preferences while userId is empty. loadTokens replaces all five fields, not
     * just userId. If the stored id is also empty, every call reads preferences again.
     */
    public static String getUserId()
    {
        if (userId.equals(""))
        {
            loadTokens();
        }
        return userId;
    }

    /**
     * Sends request 305 and replies on callback. On error 0 it sends 34 with arg1 set to
     * data.today_step. Otherwise it sends 35 with arg1 set to the server's error code, or -1 on a
     * transport failure or a malformed response. A null callback only suppresses the messages.
     */
    public static void trackStepShare(final Handler callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("proto_ver", "2");

        ApiClient.getInstance().sendRequest(305, params, new JsonResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
            {
                super.onFailure(statusCode, headers, throwable, response);
                if (callback != null)
                {
                    Message msg = callback.obtainMessage(35);
                    msg.arg1 = -1;
                    msg.sendToTarget();
                }
                Log.i("tracker", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                try
                {
                    int error = response.getInt("error");
                    if (error == 0)
                    {
                        if (callback != null)
                        {
                            Message msg = callback.obtainMessage(34);
                            // If data or today_step is missing, the throw skips sendToTarget, so
                            // only the catch's 35 message with -1 reaches the callback.
                            msg.arg1 = response.getJSONObject("data").getInt("today_step");
                            msg.sendToTarget();
                        }
                        Log.i("tracker", "Track Share Success data:" + response);
                    }
                    else
                    {
                        if (callback != null)
                        {
                            Message msg = callback.obtainMessage(35);
                            msg.arg1 = error;
                            msg.sendToTarget();
                        }
                        Log.i("tracker", "Track 11111 Fail");
                    }
                }
                catch (Exception e)
                {
                    if (callback != null)
                    {
                        Message msg = callback.obtainMessage(35);
                        msg.arg1 = -1;
                        msg.sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("tracker", "Track 22222 Fail");
                }
            }
        });

    }

    /**
     * Sends request 309 with the signed-in uid and the given uid as user_id. On error 0 it replies
     * 173 with no arguments. Otherwise it replies 174 with arg1 holding the server error code, or
     * -1 for transport or parse failures. The response body is not passed on.
     */
    public static void fetchUserById(String uid, final Handler callback)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("user_id", uid);

        ApiClient.getInstance().sendRequest(309, params, new JsonResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
            {
                super.onFailure(statusCode, headers, throwable, response);
                if (callback != null)
                {
                    Message msg = callback.obtainMessage(174);
                    msg.arg1 = -1;
                    msg.sendToTarget();
                }
                Log.i("tracker", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                try
                {
                    int error = response.getInt("error");
                    if (error == 0)
                    {
                        if (callback != null)
                        {
                            Message msg = callback.obtainMessage(173);
                            msg.sendToTarget();
                        }
                        Log.i("tracker", "Track Share Success data:" + response);
                    }
                    else
                    {
                        if (callback != null)
                        {
                            Message msg = callback.obtainMessage(174);
                            msg.arg1 = error;
                            msg.sendToTarget();
                        }
                        Log.i("tracker", "Track 11111 Fail");
                    }
                }
                catch (Exception e)
                {
                    if (callback != null)
                    {
                        Message msg = callback.obtainMessage(174);
                        msg.arg1 = -1;
                        msg.sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("tracker", "Track 22222 Fail");
                }
            }
        });

    }

    /**
     * Overwrites the four token fields and the Handler but leaves userId as it was until the
     * profile request succeeds. Each call starts a new thread, so two quick calls start two
     * requests that can each write userId.
     */
    public static void startSession(String accessToken, String refreshToken, String expiresIn, String tokenType, Handler callback)
    {
        MiBandManager.accessToken = accessToken;
        MiBandManager.refreshToken = refreshToken;
        MiBandManager.expiresIn = expiresIn;
        MiBandManager.tokenType = tokenType;
        MiBandManager.handler = callback;

        new Thread(profileRunnable).start();
    }

    // Requests the band account profile with the access token to learn its user id
    private static Runnable profileRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Declared before the try so the finally block can disconnect whatever was opened,
            // even after an exception.
            HttpURLConnection connection = null;
            try
            {
                URL profileUrl = new URL("https://api-open.huami.com/users/-/profile");

                connection = (HttpURLConnection) profileUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Host", "api-open.huami.com");
                connection.connect();

                // Any status other than 200 shows a toast ending in :0 and the status code, and no
                // message goes to the handler.
                if (connection.getResponseCode() == 200)
                {
                    String responseData = "";
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String lineStr = "";
                    // Lines are joined without their line breaks, which the JSON parser does not
                    // need.
                    while ((lineStr = reader.readLine()) != null)
                    {
                        responseData += lineStr;
                    }

                    JSONObject jsonObject = new JSONObject(responseData);
                    // userId is written on this worker thread. A missing userId key throws and
                    // lands in the JSONException branch with suffix 4.
                    userId = jsonObject.getString("userId");

                    // Only this path posts 175; every failure path just logs and shows a toast.
                    handler.obtainMessage(175).sendToTarget();
                }
                else
                {
                    ToastUtil.showMessage("网络连接失败，请检查网络:0 " + connection.getResponseCode());
                }
            }
            catch (MalformedURLException e)
            {
                // Each exception type gets its own toast suffix, 1 to 4, telling which stage
                // failed. MalformedURLException and UnsupportedEncodingException are IOException
                // subclasses, so their catches must stay above the IOException catch to compile.
                DebugLog.logError(e.getMessage());
                ToastUtil.showMessage("网络连接失败，请检查网络:1");
            }
            catch (UnsupportedEncodingException e)
            {
                DebugLog.logError(e.getMessage());
                ToastUtil.showMessage("网络连接失败，请检查网络:2");
            }
            catch (IOException e)
            {
                DebugLog.logError(e.getMessage());
                ToastUtil.showMessage("网络连接失败，请检查网络:3");
            }
            catch (JSONException e)
            {
                DebugLog.logError(e.getMessage());
                ToastUtil.showMessage("网络连接失败，请检查网络:4");
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }
    };

    public static void saveTokens()
    {
        // Writes all five fields into the mi_band_413 group under the keys loadTokens reads back,
        // empty or not. It does not check whether the profile request has filled userId.
        PrefsUtil.putString2("mi_band_413", "user_id", userId);
        PrefsUtil.putString2("mi_band_413", "access_token", accessToken);
        PrefsUtil.putString2("mi_band_413", "refresh_token", refreshToken);
        PrefsUtil.putString2("mi_band_413", "expires_in", expiresIn);
        PrefsUtil.putString2("mi_band_413", "token_type", tokenType);
    }

    public static void clearTokens()
    {
        // Blanks memory, then persists the blanks, so a later getUserId reloads empty strings
        // rather than the old tokens.
        userId = "";
        accessToken = "";
        refreshToken = "";
        expiresIn = "";
        tokenType = "";

        saveTokens();
    }

    /**
     * Sends the current tokens and userId as request 306, using whatever the fields hold at call
     * time, so userId is only present once the profile request has set it. Results go to the
     * Handler saved by startSession. Success sends 38 with arg1 0. Failure sends 39 with arg1 set
     * to the server's error code, or -1 for transport or parse failures.
     */
    public static void uploadTokens()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("user_id", userId);
        params.put("access_token", accessToken);
        params.put("refresh_token", refreshToken);
        params.put("expires_in", expiresIn);
        params.put("token_type", tokenType);
        params.put("proto_ver", "2");

        ApiClient.getInstance().sendRequest(306, params, new JsonResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
            {
                super.onFailure(statusCode, headers, throwable, response);
                if (handler != null)
                {
                    Message msg = handler.obtainMessage(39);
                    msg.arg1 = -1;
                    msg.sendToTarget();
                }
                Log.i("tracker", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                try
                {
                    int error = response.getInt("error");
                    if (error == 0)
                    {
                        Message msg = handler.obtainMessage(38);
                        msg.arg1 = error;
                        msg.sendToTarget();
                        Log.i("tracker", "Track Share Success data:" + response);
                    }
                    else
                    {
                        if (handler != null)
                        {
                            Message msg = handler.obtainMessage(39);
                            msg.arg1 = error;
                            msg.sendToTarget();
                        }
                        Log.i("tracker", "Track 11111 Fail");
                    }
                }
                catch (Exception e)
                {
                    if (handler != null)
                    {
                        Message msg = handler.obtainMessage(39);
                        msg.arg1 = -1;
                        msg.sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("tracker", "Track 22222 Fail");
                }
            }
        });
    }

    private static void loadTokens()
    {
        // Missing keys read back as empty strings, so a never-saved group leaves every field
        // empty.
        userId = PrefsUtil.getString2("mi_band_413", "user_id", "");
        accessToken = PrefsUtil.getString2("mi_band_413", "access_token", "");
        refreshToken = PrefsUtil.getString2("mi_band_413", "refresh_token", "");
        expiresIn = PrefsUtil.getString2("mi_band_413", "expires_in", "");
        tokenType = PrefsUtil.getString2("mi_band_413", "token_type", "");
    }

}
