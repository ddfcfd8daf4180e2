/*
 * Settings page for the move reminder time. It reads and writes the hour and a ten-minute slot
 * index in SettingsStore under "move_push_hour" and "move_push_min". Tapping the clock row opens a
 * two-wheel picker only while HelpUtil.isMoveClockOn is true. Confirming stores the wheel indexes,
 * reschedules the alarm through PullMsgScheduler.resetMoveAlarm and redraws the label.
 * refreshClockColor grays out the label when the reminder is off.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.ricechat.MoveClockSelectWheelView;
import com.dalmetia.ricedonate.framework.SettingsStore;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.HelpUtil;
import com.dalmetia.ricedonate.message.pullmsg.PullMsgScheduler;

import java.util.ArrayList;
import java.util.List;

public class RiceMoveClockActivity extends MBaseActivity implements View.OnClickListener {

	TextView clockText;
	private View clockPanel;
	private MoveClockSelectWheelView hourWheel;
	private MoveClockSelectWheelView minuteWheel;
	private int hour;
	/**
	 * A wheel index 0..5, not minutes: 3 stands for 30.
	 */
	private int min;
	private CheckBox cbSwitch4;

	/**
	 * Uses darker grays (gray2, gray3) when the reminder is on and gray9 for both labels when it
	 * is off.
	 */
	static void refreshClockColor(RiceMoveClockActivity activity) {
		if (HelpUtil.isMoveClockOn()) {
			((TextView) activity.findViewById(R.id.tv_clock_word))
					.setTextColor(activity.getResources().getColor(R.color.gray2));
			activity.clockText.setTextColor(activity.getResources().getColor(R.color.gray3));
		} else {
			((TextView) activity.findViewById(R.id.tv_clock_word))
					.setTextColor(activity.getResources().getColor(R.color.gray9));
			activity.clockText.setTextColor(activity.getResources().getColor(R.color.gray9));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rl_clock: {
			if(HelpUtil.isMoveClockOn()) {
				clockPanel.setVisibility(View.VISIBLE);
				// The wheel items are 00..23 and the six ten-minute slots, so the stored values
				// are used directly as indexes.
				hourWheel.setSeletion(hour);
				minuteWheel.setSeletion(min);
			}
		}
			break;
		case R.id.rl_clock_choise:
		// Tapping the dimmed panel background hides the picker just like cancel does, and saves
		// nothing.
		case R.id.iv_clock_cencel: {
			clockPanel.setVisibility(View.GONE);
			break;
		}
		case R.id.iv_clock_ok: {
			clockPanel.setVisibility(View.GONE);
			hour = hourWheel.getSeletedIndex();
			min = minuteWheel.getSeletedIndex();

			// Settings are written before resetMoveAlarm, so the rescheduled alarm uses the new
			// time.
			SettingsStore.getInstance().putInt("move_push_hour", hour);
			SettingsStore.getInstance().putInt("move_push_min", min);
			PullMsgScheduler.resetMoveAlarm(this);
			updateClockText();
			break;
		}
		case R.id.tv_help:{
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("url_name", "faq_walk_xiaomi_url");
			intent.putExtra("is_no_commit", true);
			startActivity(intent);
			break;
			
		}
		default:
			break;
		}
	}

	private void updateClockText() {
        // For example, hour 21 and min 3 give "21:30". For min 0, the product is "0", so one more
        // "0" gives "21:00". The hour is not padded, so 9 shows as "9:30".
        String text = hour + ":" + min * 10;
        if(min == 0) {
            text += "0";
        }
		clockText.setText(text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rice_move_clock_page);
		((TextView)findViewById(R.id.title)).setText("领米提醒");
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.rl_clock).setOnClickListener(this);
		clockPanel = findViewById(R.id.rl_clock_choise);
		clockPanel.setOnClickListener(this);

		clockText = (TextView) findViewById(R.id.tv_clock);
		
		findViewById(R.id.rl_clock_choise).setOnClickListener(this);
		findViewById(R.id.iv_clock_cencel).setOnClickListener(this);
		findViewById(R.id.iv_clock_ok).setOnClickListener(this);

		cbSwitch4 = (CheckBox) findViewById(R.id.cb_switch4);
		// The listener is attached before setChecked, so it fires here when the stored state is
		// on, before hour, min and the wheels are set.
		cbSwitch4.setOnCheckedChangeListener(new ClockSwitchListener(this));
		cbSwitch4.setChecked(HelpUtil.isMoveClockOn());//看是否设置了开关


		// With nothing stored, the time defaults to 21 and slot 0, which shows as 21:00.
		hour = SettingsStore.getInstance().getInt("move_push_hour", 21);
		min = SettingsStore.getInstance().getInt("move_push_min", 0);
		
		List<String> hourItems = new ArrayList<String>();
		for(int i = 0; i < 24; ++i) {
			if ( i < 10) {
				hourItems.add("0"+i);
			}else {
				hourItems.add(""+i);
			}
		}
		 
		hourWheel = (MoveClockSelectWheelView) findViewById(R.id.wheel_hour);
		hourWheel.setOffset(1);
		hourWheel.setItems(hourItems);

		List<String> minItems = new ArrayList<String>();
		minItems.add("00");
		minItems.add("10");
		minItems.add("20");
		minItems.add("30");
		minItems.add("40");
		minItems.add("50");
		minuteWheel = (MoveClockSelectWheelView) findViewById(R.id.wheel_min);
		// The minute wheel has six slots, 00 to 50 in steps of ten, matching the index stored in
		// min.
		minuteWheel.setOffset(1);
		minuteWheel.setItems(minItems);
		
		updateClockText();
	}


}
