/*
 * Shows the institution's introduction page in an embedded web view, with a progress bar while it
 * loads and a tap-to-retry failure layout when it fails. onCreateView takes the institution from
 * the shared ProgramState, wires the views in initWebView and then calls loadPage. The chrome
 * client moves the progress bar, and the view client switches to the failure layout on a load
 * error or an HTTP authentication request. loadPage and showLoadFailed toggle the same views in
 * opposite directions.
 */
package com.dalmetia.ricedonate.institution.page;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.im.info.page.InfoPageBase;
import com.dalmetia.ricedonate.institution.detail.InstitutionInfo;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.web.RiceDonateUrlClient;

public class InstitutionWebPage extends InfoPageBase {

	private View rootView;
	private WebView webView;
	private InstitutionInfo institution;
	private String url = "http://www.charity.example";

	private ProgressBar progressBar = null;

	/**
	 * Needs rootView inflated first, because every view is looked up in that layout. The failure
	 * layout's click listener calls loadPage, which is the retry path.
	 */
	private void initWebView() {
		webView = (WebView) rootView.findViewById(R.id.webview);
		// Skipping the cache makes every load, including a retry, fetch the page again.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		/**
		 * Set whether the WebView' Javascript is enabled.
		 */
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(0);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();

		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new ErrorWebViewClient(getActivity()));
		progressBar = (ProgressBar) rootView.findViewById(R.id.pbar_webloading);
		rootView.findViewById(R.id.ll_webload_fail).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadPage();
					}
				});
	}

	private void loadPage() {
		// The load is posted to the web view's message queue instead of being run here, so the
		// visibility changes below take effect before loading starts.
		webView.post(new Thread() {
			public void run() {
				webView.loadUrl(url);
			}
		});
		webView.setVisibility(View.VISIBLE);
		// Resetting to 0 clears any progress left from an earlier failed attempt.
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.ll_webload_fail)
		.setVisibility(View.GONE);
	}

	/**
	 * Stops the current load and swaps the web view and the progress bar for the failure layout,
	 * whose click reloads the page.
	 */
	private void showLoadFailed() {
		webView.stopLoading();
		webView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		rootView.findViewById(R.id.ll_webload_fail)
		.setVisibility(View.VISIBLE);
	}

	public WebView getWebView() {
		return webView;
	}

	public void goBack() {
		webView.goBack();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup container, Bundle bundle) {
		rootView = layoutInflater.inflate(
				R.layout.spacial_institution_webview, container, false);
		institution = ProgramState.institutionInfo;
		// This replaces the default url; if intro_url is null, loadUrl receives null.
		url = institution.intro_url;

		initWebView();
		loadPage();

		return rootView;
	}

	final class ErrorWebViewClient extends RiceDonateUrlClient {
		public ErrorWebViewClient(Activity context) {
			super(context);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			showLoadFailed();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// After the base client's handling, an authentication request is treated the same as a
			// load error.
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			showLoadFailed();
		}

	}

	final class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Below 100 the bar stays visible with a floor of 20, so a reported 5 shows as 20 and
			// 60 shows as 60. At 100 the bar hides.
			if (newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				newProgress = newProgress < 20 ? 20 : newProgress;
				progressBar.setProgress(newProgress);
			} else {
				progressBar.setVisibility(View.GONE);
				Log.i("devuser", "DetailWebChromeClient load ok!");
			}
		}
	}

}
