/*
 * A settings menu with a title, a back button and rows that each open another screen. onCreate
 * registers this activity as the listener for every row, and onClick dispatches on the clicked
 * view's id.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

public class MoveSettingActivity extends MBaseActivity implements View.OnClickListener{
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rl_help:
			// The help row passes two extras, a string under url_name and true under is_no_commit,
			// to FaqWebViewActivity.
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("url_name", "faq_walk_url");
			intent.putExtra("is_no_commit", true);
			startActivity(intent);
			break;
		case R.id.rl_goal:
			// These rows start their screens with no extras and leave this one open, so going back
			// returns here.
			startActivity(new Intent(this , MoveGoalActivity.class));
			break;
		case R.id.rl_step_config:
			startActivity(new Intent(this , RiceMoveCountConfigActivity.class));
			break;
		case R.id.rl_clock:
			startActivity(new Intent(this , RiceMoveClockActivity.class));
			break;
		case R.id.rl_mi_band:
			startActivity(new Intent(this , RiceMoveMiActivity.class));
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_setting_activity);
		TextView tv_title = (TextView) findViewById(R.id.title);
		tv_title.setText("设置");
		// Each id registered here needs a matching case in onClick; any other id falls to default
		// and does nothing.
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.rl_help).setOnClickListener(this);
		findViewById(R.id.rl_goal).setOnClickListener(this);
		findViewById(R.id.rl_step_config).setOnClickListener(this);
		findViewById(R.id.rl_clock).setOnClickListener(this);
		findViewById(R.id.rl_mi_band).setOnClickListener(this);

	}
}
