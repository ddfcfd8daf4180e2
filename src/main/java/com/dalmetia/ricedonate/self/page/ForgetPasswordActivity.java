/*
 * Shows the password recovery web page in a WebView with JavaScript enabled, under a fixed title
 * and a back button that finishes the activity.
 */
package com.dalmetia.ricedonate.self.page;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;

public class ForgetPasswordActivity extends MBaseActivity {
	
	private Button backButton;
	private WebView webView;
	
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		TextView titleTextView = (TextView)findViewById(R.id.title);
		titleTextView.setText("找回密码");
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		webView = (WebView)findViewById(R.id.wv_forgetpassword_page);
		webView.getSettings().setJavaScriptEnabled(true);
		// The page address is read from the rice_donate_pref preferences under find_password_url,
		// with a built-in default when none is stored.
		String url = PrefsUtil.getString2("rice_donate_pref", "find_password_url", "http://www.donation-portal.example");
		webView.loadUrl(url);
		// A RiceDonate/ token with the app version name is appended to the WebView's default user
		// agent.
		String ua = webView.getSettings().getUserAgentString();
		ua += " RiceDonate/" + AppUtils.getAppVersionName();
		webView.getSettings().setUserAgentString(ua);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpassword);
		initViews();
	}

}
