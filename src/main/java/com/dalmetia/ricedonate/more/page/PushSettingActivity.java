/*
 * Lets the user turn four push notification categories on and off. Each checkbox starts from its
 * PushPreferences value and has its own checked-change listener. Tapping the surrounding row
 * toggles the box through setChecked, so row taps and box taps reach the same listener.
 */
package com.dalmetia.ricedonate.more.page;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.storage.ConfigStore;
import com.dalmetia.ricedonate.more.PushPreferences;

public class PushSettingActivity extends MBaseActivity implements
		OnClickListener {

	private CheckBox knownPushCheck;
	private CheckBox chatPushCheck;
	private CheckBox movePushCheck;
	private CheckBox innerPushCheck;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushmessage);
		
		Button back = (Button)findViewById(R.id.btn_back);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.push_message);
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		knownPushCheck = (CheckBox)findViewById(R.id.cb_pushkonwn);
		// This click listener runs only for taps on the box itself. Row taps toggle the box with
		// setChecked, which fires the checked-change listener but not this one, so the ConfigStore
		// key is cleared only on direct taps.
		knownPushCheck.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ConfigStore.getInstance().putString("RICEKNOWNOTICERESTRAIN_PERSISTENT_KEY", "");
			}
		});
		// Listeners are set before setChecked. Loading the saved value therefore fires the
		// listener only when that value differs from the box's state in the layout.
		knownPushCheck.setOnCheckedChangeListener(new KnownCheckListener(this));
		knownPushCheck.setChecked(PushPreferences.isPushKnown());
		
		chatPushCheck = (CheckBox)findViewById(R.id.cb_pushchat);
		chatPushCheck.setOnCheckedChangeListener(new ChatCheckListener(this));
		chatPushCheck.setChecked(PushPreferences.isPushChat());
		
		movePushCheck = (CheckBox)findViewById(R.id.cb_pushmove);
		movePushCheck.setOnCheckedChangeListener(new MoveCheckListener(this));
		movePushCheck.setChecked(PushPreferences.isPushMove());
		
		innerPushCheck = (CheckBox)findViewById(R.id.cb_pushinner);
		innerPushCheck.setOnCheckedChangeListener(new InnerCheckListener(this));
		innerPushCheck.setChecked(PushPreferences.isPushInner());
		
		findViewById(R.id.rl_pushknown).setOnClickListener(this);
		findViewById(R.id.rl_pushchat).setOnClickListener(this);
		findViewById(R.id.rl_pushmove).setOnClickListener(this);
		findViewById(R.id.rl_pushinner).setOnClickListener(this);
	}
	/**
	 * Each row toggles its box. setChecked notifies that box's checked-change listener, so a row
	 * tap has the same effect as that listener gives a box tap.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.rl_pushknown: {
			if(knownPushCheck.isChecked()) {
				knownPushCheck.setChecked(false);
			} else {
				knownPushCheck.setChecked(true);
			}
		}
			break;
		case R.id.rl_pushchat: {
			if(chatPushCheck.isChecked()) {
				chatPushCheck.setChecked(false);
			} else {
				chatPushCheck.setChecked(true);
			}
		} 
			break;
		case R.id.rl_pushmove: {
			if(movePushCheck.isChecked()) {
				movePushCheck.setChecked(false);
			} else {
				movePushCheck.setChecked(true);
			}
		}
			break;
		case R.id.rl_pushinner: {
			if(innerPushCheck.isChecked()) {
				innerPushCheck.setChecked(false);
			} else {
				innerPushCheck.setChecked(true);
			}
		}
			break;
		}
	}
}
