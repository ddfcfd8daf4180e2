/*
 * Shows a web page, whose address comes from the intent's url extra, in a WebView with JavaScript
 * on and caching off. A progress bar tracks loading. A load error or an HTTP auth request hides
 * the WebView and shows a failure panel, and tapping that panel reloads the page. Both the
 * on-screen back button and the hardware back key step back through the WebView history before
 * finishing the activity.
 */
package com.dalmetia.ricedonate.other.rank;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.app.MBaseActivity;

public class RankRewardActivity extends MBaseActivity implements View.OnClickListener {

    private Button backButton;

    private WebView webView;
    /**
     * Replaced in onCreate by the url extra before any load happens.
     */
    private String url = "http://www.charity.example";
    private ProgressBar progressBar = null;

    private void initViews() {
        this.backButton = (Button) findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("排名奖励");

        progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);

        webView = (WebView) findViewById(R.id.wb_rank_reward);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocusFromTouch();
        webView.requestFocus();

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new RewardWebViewClient());

        findViewById(R.id.ll_webload_fail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage();
            }
        });

    }

    /**
     * The load is posted to the WebView's message queue, while the visibility and progress changes
     * below happen right away; the posted object's run method executes on the UI thread.
     */
    private void loadPage() {
        webView.post(new Thread() {
            public void run() {
                webView.loadUrl(url);
            }
        });

        webView.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);

    }

    /**
     * Stops loading and swaps the WebView and progress bar for the failure panel, which stays
     * shown until loadPage hides it again.
     */
    private void showLoadError() {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    findViewById(R.id.ll_webload_fail).setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }

    }

    final class ProgressChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);

            // Progress below 20 is drawn as 20, e.g. 5 shows as 20 while 45 shows as 45; at 100
            // the bar is hidden.
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progress = progress < 20 ? 20: progress;
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);

                Log.i("rank_debug", "DetailWebChromeClient load ok!");
            }
        }
    }

    final class RewardWebViewClient extends WebViewClient {
        /**
         * Returning false keeps every link inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("rank_debug", "shouldOverrideUrlLoading url:" + url);

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            showLoadError();
        }

        /**
         * Any auth challenge counts as a load failure once the default handling has run.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

            showLoadError();
        }
    }



    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                // Goes back in page history first; only an empty history closes the activity.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank_reward);

        url = getIntent().getStringExtra("url");

        initViews();

        loadPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed in both cases, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
