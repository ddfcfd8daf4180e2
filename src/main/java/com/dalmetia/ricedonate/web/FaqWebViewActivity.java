/*
 * Hosts an in-app web page whose address comes either straight from the launching intent or from a
 * URL stored in shared preferences under a key that also picks the screen title. onCreate resolves
 * the address and then calls initViews, which wires the buttons, WebView settings, clients and
 * auth cookies. The page then loads at once, or only after a token request has appended a token to
 * the address. The chrome client drives the progress bar, title and file pickers, keeping the
 * page's callback in a field until onActivityResult hands back the picked file. The view client
 * and showLoadError share the page-state flags to switch between the WebView and the retry layout.
 */
package com.dalmetia.ricedonate.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.sign.SignUtil;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class FaqWebViewActivity extends MBaseWebViewActivity implements View.OnClickListener {
    /**
     * Single-Uri callback set by the openFileChooser overloads; it is answered under request code
     * 1 and cleared after one reply.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Uri-array callback set by onShowFileChooser; it is answered under request code 2 and cleared
     * after one reply.
     */
    private ValueCallback<Uri[]> filePathCallbacks;

    private ProgressBar progressBar = null;
    /**
     * Title fallback taken from the "jump_back_name" extra, used when urlName matches none of the
     * known keys.
     */
    private String jumpBackName = "";
    /**
     * Preferences key that the page URL was looked up by; it stays empty when "web_url" is given,
     * so applyTitle then falls back to jumpBackName.
     */
    private String urlName = "";
    /**
     * Default address, replaced in onCreate; the auth cookies are also set against this field, so
     * they follow whatever address onCreate chose.
     */
    private String url = "http://www.charity.example";
    private Button backButton;
    private boolean hasCloseButton = false;

    private LinearLayout loadFailLayout;
    private TextView tryAgainText;

    /**
     * True until the first load runs, so the first loadPage skips the network check; later retries
     * load only if AppUtils reports a connection.
     */
    private boolean pendingLoad = true;

    /**
     * The first onPageStarted only sets pageStarted; every later start sets pageLoaded and clears
     * loadFailed, so onPageFinished re-shows the WebView only from the second started page on, and
     * never while a failure is recorded.
     */
    private boolean pageStarted = false;
    private boolean pageLoaded = false;
    private boolean loadFailed = false;

    /**
     * 链接添加token
     *
     * @param url   原地址
     * @param token 令牌
     */
    private String appendToken(String url, String token) {
        try {
            URL u = new URL(url);
            String host = u.getHost();
            if (host.matches(".*\\.charity\\.example")) {
                if (url.contains("?")) {
                    url += "&token=" + token;
                } else {
                    url += "?token=" + token;
                }
            }
        } catch (Exception e) {
            // A malformed URL is logged and the address is returned unchanged, so the page still
            // loads, only without a token.
            Log.e("err", "" + e);
        }
        return url;
    }

    /**
     * Must run after setContentView and after onCreate has set url, urlName, jumpBackName and
     * hasCloseButton, because it reads them for the title, the close bar and the cookies. It also
     * assigns the inherited webView that bindLongClickSave and every later call rely on.
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through the WebView history first and closes the screen only when
                // there is none; the second back control and onBackPressed follow the same rule.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        // The close bar is made visible only when the "has_close" extra was true; otherwise it
        // keeps the visibility the layout gives it.
        if (hasCloseButton) {
            findViewById(R.id.rl_back_webview).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.tv_back_webview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        findViewById(R.id.tv_close_webview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // This title shows only until the page reports its own, because onReceivedTitle then
        // overwrites it.
        applyTitle();

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocusFromTouch();
        webView.requestFocus();

        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP sub-resources instead of
            // blocking all mixed content.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new FaqChromeClient());
        webView.setWebViewClient(new FaqWebViewClient(this));

        progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);
        loadFailLayout = (LinearLayout) findViewById(R.id.ll_webload_fail);
        tryAgainText = (TextView) findViewById(R.id.tv_click_try_again_webload);
        tryAgainText.setOnClickListener(this);

        bindLongClickSave();

        // Cookies are written before loadPage or the token request runs, so the first page request
        // already carries them.
        setAuthCookies();
    }

    /**
     * Every cookie goes through setCookie, which scopes it to the whole ".charity.example" domain.
     * The sign cookie is computed by SignUtil over the same three values (show_type, time, uid)
     * that are also sent as plain cookies.
     */
    private void setAuthCookies() {
        setCookie(this, url, "uid=" + AccountManager.getInstance().getUid());

        long now = System.currentTimeMillis() / 1000L;
        setCookie(this, url, "time=" + now);

        String signType = "internal";
        setCookie(this, url, "show_type=" + signType);

        HashMap<String, String> p = new HashMap<>();
        p.put("show_type", signType);
        p.put("time", System.currentTimeMillis() / 1000L + "");
        p.put("uid", AccountManager.getInstance().getUid());
        String sign = SignUtil.sign(p, "YOUR_SIGN_SECRET");
        setCookie(this, url, "sign=" + sign);
    }

    /**
     * Known urlName keys map to fixed titles. Any other key falls back to jumpBackName, and then
     * to an empty title.
     */
    private void applyTitle() {
        TextView text_title = (TextView) findViewById(R.id.title);
        if (urlName.equals("about_url")) {
            text_title.setText("关于我们");
        } else if (urlName.equals("faq_boxing_clock_url")) {
            text_title.setText("闹钟提醒帮助");
        } else if (urlName.equals("faq_chat_url")) {
            text_title.setText("米聊聊帮助");
        } else if (urlName.equals("find_password_url")) {
            text_title.setText("忘记密码");
        } else if (urlName.equals("faq_walk_url")) {
            text_title.setText("米有氧帮助");
        } else if (urlName.equals("faq_rice_daily_url")) {
            text_title.setText("米知帮助");
        } else if (urlName.equals("user_protocol")) {
            text_title.setText("用户协议");
        } else if (urlName.equals("faq_url")) {
            text_title.setText("常见问题");
        } else if (urlName.equals("level_explain_url")) {
            text_title.setText("等级说明和米袋上限");
        } else if (urlName.equals("rocket_explain_url")) {
            text_title.setText("小火箭说明");
        } else if (urlName.equals("institution_score_explain_url")) {
            text_title.setText("组织评分说明");
        } else if (urlName.equals("applyfor_project_url")) {
            text_title.setText("项目申请");
        } else if (urlName.equals("faq_walk_xiaomi_url")) {
            text_title.setText("小米手环说明");
        } else if (urlName.equals("rice_barn_url")) {
            text_title.setText("米仓");
        } else if (urlName.equals("ricepartner_explain_url")) {
            text_title.setText("帮助");
        } else if (urlName.equals("exhibition_apply_url")) {
            text_title.setText("申请专场");
        } else if (urlName.equals("faq_chat_contacts_url")) {
            text_title.setText("解决方案");
        } else if (!TextUtils.isEmpty(jumpBackName)) {
            text_title.setText(jumpBackName);
        } else {
            text_title.setText("");
        }
    }


    private void loadPage() {
        if (pendingLoad || AppUtils.isNetworkConnected(activity)) {// 如果首次访问或者肯定有网络则访问URL
            // The load is posted to the WebView's queue, so it runs on the UI thread after this
            // method returns; the Thread object only serves as a Runnable and is never started.
            webView.post(new Thread() {
                @Override
                public void run() {
                    // Cleared inside the posted task, so every later retry has to pass the network
                    // check.
                    pendingLoad = false;
                    webView.loadUrl(url);
                    String oldUserAgent = webView.getSettings().getUserAgentString();
                    webView.getSettings().setUserAgentString(oldUserAgent + " RiceDonate/" + AppUtils.getAppVersionName());
                }
            });
            // Resets the screen to its loading state by showing the WebView, zeroing the progress
            // bar and hiding the retry layout, which undoes showLoadError.
            webView.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setVisibility(android.view.View.VISIBLE);
            loadFailLayout.setVisibility(View.GONE);
        } else {
            // Offline retries only show a toast and leave the error layout in place.
            ToastUtil.showMessage("网络连接失败，请检查网络");
        }
    }

    /**
     * loadFailed is set at once on the calling thread, so a later onPageFinished will not re-show
     * the WebView; the view changes are posted with runOnUiThread, and any exception is swallowed.
     */
    private void showLoadError() {
        loadFailed = true;
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    loadFailLayout.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
        }
    }

    final class FaqChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress below 20 is raised to 20 so the bar shows visible movement from the start.
            // For example, 5 is drawn as 20, 45 as 45, and 100 hides the bar.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                if (newProgress < 20) {
                    newProgress = 20;
                }
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
                Log.i("zhangsan", "DetailWebChromeClient load ok!");
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            TextView textView = (TextView) findViewById(R.id.title);
            textView.setText(title);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The callback is kept for onActivityResult under request code 2; returning true tells
            // the WebView that the app will answer the callback itself.
            filePathCallbacks = filePathCallback;
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getContentIntent, "File Chooser");
            startActivityForResult(chooserIntent, 2);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> callback) {
            filePathCallback = callback;
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getContentIntent, "File Chooser");
            startActivityForResult(chooserIntent, 1);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            filePathCallback = valueCallback;
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Unlike the other two overloads, this one asks for any content type; acceptType is
            // not used.
            getContentIntent.setType("*/*");
            Intent chooserIntent = Intent.createChooser(getContentIntent, "File Chooser");
            startActivityForResult(chooserIntent, 1);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            filePathCallback = valueCallback;
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getContentIntent, "File Chooser");
            startActivityForResult(chooserIntent, 1);
        }
    }

    final class FaqWebViewClient extends RiceDonateUrlClient {

        public FaqWebViewClient(Activity activity) {
            super(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // On the first start only pageStarted is set; any following start counts as a loaded
            // page and resets the failure flag.
            if (pageStarted) {
                pageLoaded = true;
                loadFailed = false;
            } else {
                pageStarted = true;
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (pageLoaded && !loadFailed) {
                // 页面load finish 时才显示webview
                FaqWebViewActivity.this.webView.setVisibility(View.VISIBLE);
            }
            super.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Empties the body of the failed page by running script in it, then switches to the
            // retry layout.
            view.loadUrl("javascript:document.body.innerHTML=\"" + "" + "\"");
            showLoadError();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Any HTTP authentication challenge is handled as a load failure once the base class
            // has seen it.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            showLoadError();
        }
    }

    /**
     * webview set cookie
     *
     * @param context  Context
     * @param url      url
     * @param value    Cookie
     */
    public void setCookie(Context context, String url, String value) {
        // Every value gets path / and domain .charity.example, so it is sent to all of that
        // domain's subdomains whatever url is. For example, "uid=42" becomes "uid=42; path=/;
        // domain=.charity.example".
        value += "; path=/; domain=.charity.example";
        // createInstance must come before CookieSyncManager.getInstance(); sync then flushes the
        // new cookies.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, value);
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 answers the single-Uri callback. Each branch replies once and then clears
        // the field, so the next chooser starts fresh.
        if (requestCode == 1) {
            if (filePathCallback != null) {
                // A null intent, for example after cancelling, replies null so the page's file
                // input is released.
                if (null == intent) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                } else {
                    try {
                        Uri uri = null;
                        if (intent != null && resultCode == RESULT_OK) {
                            uri = intent.getData();
                        }
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor actualimagecursor = getContentResolver().query(uri, proj, null, null, null);
                        if (actualimagecursor == null) {
                            filePathCallback.onReceiveValue(uri);
                            filePathCallback = null;
                        } else {
                            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            String img_path = "";
                            if (actualimagecursor.moveToFirst()) {
                                img_path = actualimagecursor.getString(actual_image_column_index);
                            }
                            if (img_path != null) {
                                Uri real_uri = Uri.fromFile(new File(img_path));
                                actualimagecursor.close();
                                filePathCallback.onReceiveValue(real_uri);
                                filePathCallback = null;
                            } else {
                                filePathCallback.onReceiveValue(uri);
                                filePathCallback = null;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure during the lookup, including a query with a null uri when
                        // the result was not OK, replies null.
                        DebugLog.logError(e.getMessage());
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                }
            }
        } else if (requestCode == 2) {
            if (filePathCallbacks != null) {
                if (null == intent) {
                    filePathCallbacks.onReceiveValue(null);
                    filePathCallbacks = null;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Uri[] results = null;
                        // Check that the response is a good one
                        if (resultCode == Activity.RESULT_OK) {
                            if (intent != null) {
                                String dataString = intent.getDataString();
                                ClipData clipData = intent.getClipData();
                                // A multiple selection yields one Uri per ClipData item. If the
                                // intent also has a data string, the whole array is replaced by
                                // that single Uri; for example, three clip items plus a data
                                // string give a one-element array.
                                if (clipData != null) {
                                    results = new Uri[clipData.getItemCount()];
                                    for (int i = 0; i < clipData.getItemCount(); i++) {
                                        ClipData.Item item = clipData.getItemAt(i);
                                        results[i] = item.getUri();
                                    }
                                }
                                if (dataString != null)
                                    results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                        // results stays null when resultCode is not RESULT_OK, which tells the
                        // page that nothing was chosen.
                        filePathCallbacks.onReceiveValue(results);
                        filePathCallbacks = null;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_click_try_again_webload:
                loadPage();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean needToken = getIntent().getBooleanExtra("is_need_token", false);
        setContentView(R.layout.faq_webview);
        // A non-empty "web_url" extra wins. Otherwise the URL is read from preferences under the
        // "url_name" key, falling back to the default address when that key is absent.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("web_url"))) {
            url = getIntent().getStringExtra("web_url");
        } else {
            if (getIntent().hasExtra("url_name")) {
                urlName = getIntent().getStringExtra("url_name");
            }
            SharedPreferences settings = DonateApplication.getInstance().getSharedPreferences("rice_donate_pref", Activity.MODE_PRIVATE);
            url = settings.getString(urlName, "http://www.charity.example");
            // For this key, "&os_ui=" and the extra's value are appended directly to the stored
            // URL.
            if (urlName.equals("faq_walk_url")) {
                url += "&os_ui=" + getIntent().getStringExtra("os_ui");
            }
        }
        jumpBackName = getIntent().getStringExtra("jump_back_name");
        hasCloseButton = getIntent().getBooleanExtra("has_close", false);
        // Must come after every field above is set, because initViews reads them for the title,
        // the close bar and the cookies.
        initViews();
        // With "is_need_token" set, loadPage is deferred until the token response arrives.
        if (needToken) {
            fetchTokenThenLoad();
        } else {
            loadPage();
        }


        if (getIntent().getBooleanExtra("is_commit", false)) {
            findViewById(R.id.iv_share_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_comment_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_share_btn).setVisibility(View.GONE);
            findViewById(R.id.iv_comment_btn).setVisibility(View.GONE);
        }
    }

    /**
     * Sends request 809 with the uid. Only a response with error == 0 appends the token and loads
     * the page; a failure, a non-zero error or a parse exception only logs or does nothing, so
     * loadPage is never called.
     */
    private void fetchTokenThenLoad() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(809, hashMap, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        url = appendToken(url, data.getString("token"));
                        loadPage();
                    }
                } catch (Exception e) {
                    Log.e("err", "e:" + e);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's processing together with the activity; onResume restarts it.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
}
