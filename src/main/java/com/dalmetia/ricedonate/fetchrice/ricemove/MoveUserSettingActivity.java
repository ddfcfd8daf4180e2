/*
 * Edits age, height and weight on three horizontal wheels, starting from the user info in
 * StepCounter2's record. The age, height and weight fields hold the current values, and each wheel
 * gets a listener built with this activity. Save copies the three fields into the same
 * UserBodyInfo object read in onCreate, then asks StepCounter2 to save; back closes without
 * writing.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.UserBodyInfo;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.framework.widgets.pickerview.WheelHorizontalView;

import java.util.ArrayList;
import java.util.List;

public class MoveUserSettingActivity extends MBaseActivity implements View.OnClickListener{
	private WheelHorizontalView ageWheel;
	private WheelHorizontalView heightWheel;
	private WheelHorizontalView weightWheel;
	/**
	 * These defaults are replaced in onCreate by the stored profile values.
	 */
	int age = 20;
	int height = 170;
	int weight = 60;
	
	/**
	 * Heights 150 to 219, 70 items, so a height maps to index height-150, e.g. 170 gives 20.
	 */
	private static List buildHeightItems(){
		List items = new ArrayList();
		for (int i = 150; i < 220; i++) {
			items.add(String.valueOf(i));
		}
		return items;
	}
	
	/**
	 * Weights 40 to 109, 70 items, so index is weight-40, e.g. 60 gives 20.
	 */
	private static List buildWeightItems(){
		List items = new ArrayList();
		for (int i = 40; i < 110; i++) {
			items.add(String.valueOf(i));
		}
		return items;
	}
	
	private UserBodyInfo userProfile;
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			// The fields are written into the record's body data before save(), so the step
			// counter saves the new values.
			userProfile.setAge(age);
			userProfile.setHeight(height);
			userProfile.setWeight(weight);
			StepCounter2.getInstance().save();
			finish();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_user_setting);
		// Set before any click listener is registered, so userProfile is not null when the save
		// case runs.
		userProfile = StepCounter2.getInstance().getRecord().getUserInfo();
		age = userProfile.getAge();
		height = userProfile.getHeight();
		weight = userProfile.getWeight();
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView tv_title = (TextView)findViewById(R.id.title);
		tv_title.setText("设置");
		ageWheel = (WheelHorizontalView)findViewById(R.id.wheel_age);
		ageWheel.setOffset(2);
		// The age list runs from 12 to 99, so the index is age-12, e.g. age 20 gives 8.
		ageWheel.setSeletion(age - 12);
		List ageItems = new ArrayList();
		for (int i = 12; i < 100; i++) {
			ageItems.add(String.valueOf(i));
		}
		ageWheel.setItems(ageItems);
		ageWheel.setOnWheelViewListener(new AgeWheelListener(this));
		
		heightWheel = (WheelHorizontalView)findViewById(R.id.wheel_height);
		heightWheel.setOffset(2);
		heightWheel.setSeletion(height - 150);
		heightWheel.setItems(buildHeightItems());
		heightWheel.setOnWheelViewListener(new HeightWheelListener(this));
		
		weightWheel = (WheelHorizontalView)findViewById(R.id.wheel_weight);
		weightWheel.setOffset(2);
		weightWheel.setSeletion(weight - 40);
		weightWheel.setItems(buildWeightItems());
		weightWheel.setOnWheelViewListener(new WeightWheelListener(this));
		
	}
}
