package com.dalmetia.ricedonate.framework.common;

import android.content.Context;
import android.content.Intent;

import com.dalmetia.ricedonate.web.FaqWebViewActivity;

/**
 * Opens the page that explains the user's level and points.
 */
public class ScoreHelper {

	public static void openScore(Context context) {
		Intent intent = new Intent(context, FaqWebViewActivity.class);
		intent.putExtra("url_name", "level_explain_url");
		context.startActivity(intent);
	}
}
