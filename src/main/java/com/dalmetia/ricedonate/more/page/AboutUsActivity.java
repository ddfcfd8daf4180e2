/*
 * Shows the about page, with a back button that closes the screen, a title, and a contact link
 * that opens a fixed web address through an ACTION_VIEW intent. onCreate also builds a team name
 * array and sets up the grid view.
 */
package com.dalmetia.ricedonate.more.page;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;

import java.util.ArrayList;
import java.util.Map;

/***
 * 关于我们
 * 
 */
public class AboutUsActivity extends MBaseActivity implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_about_relation_weibo2:
			// Parsed into a Uri so that ACTION_VIEW lets any app that handles web links open it.
			Uri uri = Uri.parse("http://weibo.com/example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case R.id.btn_back:
			finish();
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_page);

		Button button = (Button) findViewById(R.id.btn_back);
		button.setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.about_us);

		findViewById(R.id.tv_about_relation_weibo2).setOnClickListener(this);

		String[] teamContact = new String[] { "PM：Alex", "BD：Ben", "UX：Chris", "UI：Dana", "UI：Evan", "后端：Frank", "安卓：Grace", "ios：Henry", "Ivy", "Jack", "Kate", "Leo", "Mia", "Nick", "CED：Olivia" };

		GridView gvView = (GridView) findViewById(R.id.lv_about_us);
		// A transparent selector removes the highlight drawn on pressed grid items.
		gvView.setSelector(new ColorDrawable(0));
		ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	}
}
