/*
 * Step-counter settings page. Three checkboxes start from the UserConfig flags and are then given
 * their listeners; because the listeners come after setChecked, the initial values do not fire
 * them. SecondSwitchListener receives this activity, and its dialog actions read secondSwitch and
 * call startStepService. The other buttons open the calorie settings page or the walking FAQ page.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.UserConfig;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceCache;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;

public class RiceMoveCountConfigActivity extends MBaseActivity implements View.OnClickListener  {

	private CheckBox countSwitch;
	private CheckBox thirdSwitch;
	/**
	 * Package-visible so the second-switch dialog actions can reset it.
	 */
	CheckBox secondSwitch;

	/**
	 * Static so the dialog actions, which only hold the listener, can start StepService with this
	 * activity as context.
	 */
	static void startStepService(RiceMoveCountConfigActivity activity) {
		activity.startService(new Intent(activity, StepService.class));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rl_calories:
			startActivity(new Intent(this, MoveUserSettingActivity.class));
			break;
		case R.id.tv_help:{
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("url_name", "faq_walk_url");
			intent.putExtra("is_no_commit", true);
			startActivity(intent);
			break;
			
		}
			
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rice_move_count_conf_page);
		((TextView)findViewById(R.id.title)).setText("计步器设置");
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.rl_calories).setOnClickListener(this);

		countSwitch = (CheckBox) findViewById(R.id.cb_count_switch);
		countSwitch.setChecked(UserConfig.isStepCountOn());
		countSwitch.setOnCheckedChangeListener(new CountSwitchListener());

		secondSwitch = (CheckBox) findViewById(R.id.cb_switch2);
		secondSwitch.setChecked(UserConfig.isSecondSwitchOn());
		secondSwitch.setOnCheckedChangeListener(new SecondSwitchListener(this));

		thirdSwitch = (CheckBox) findViewById(R.id.cb_switch3);
		thirdSwitch.setChecked(UserConfig.isThirdSwitchOn());
		thirdSwitch.setOnCheckedChangeListener(new ThirdSwitchListener());
		
		// Clears FetchRiceCache.needRefresh whenever this page is created.
		FetchRiceCache.needRefresh = false;
		
	}

}
