/*
 * Lets the user pick a daily step goal on a wheel and stores it in the step counter record. Goal
 * values come from ConfigStore, with a built-in descending list when that returns null or nothing.
 * onCreate loads the goals, reads and clears a first-entry preference, then setupViews picks the
 * title, intro text and save button. The wheel uses an offset of 1, so positions passed to
 * updateHints are goal indexes plus one. Saving writes and persists the goal, and on first entry
 * it also opens MoveEntryActivity.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.framework.widgets.pickerview.WheelView;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class MoveGoalActivity extends MBaseActivity implements View.OnClickListener {

	/**
	 * Kept in descending order, because indexOfGoal treats the first entry as the maximum and the
	 * last as the minimum.
	 */
	private static final int[] GOAL_STEPS = {20000, 15000, 10000, 9000, 8000, 7000, 6000, 5000, 4000, 2000};

	private WheelView wheel;
	private int[] goalSteps;
	private int selectedGoal = 0;
	private boolean firstEntry = false;

	/**
	 * selection is a wheel position that includes the offset of 1: position 1 is the first
	 * (largest) goal and goalSteps.length is the last (smallest), and each shows its own hint.
	 */
	private void updateHints(int selection) {
		findViewById(R.id.rl_evil).setVisibility(View.GONE);
		findViewById(R.id.rl_pig).setVisibility(View.GONE);
		if (selection == 1)
			findViewById(R.id.rl_evil).setVisibility(View.VISIBLE);

		if (selection == goalSteps.length)
			findViewById(R.id.rl_pig).setVisibility(View.VISIBLE);
	}

	/**
	 * Values above the first entry or below the last are replaced with 20000 before the search,
	 * and a value that matches no entry, such as 8500, gives index 0; with the default list, 9000
	 * gives index 3.
	 */
	private int indexOfGoal(int steps) {
		if (steps > goalSteps[0] || steps < goalSteps[goalSteps.length - 1]) {
			steps = 20000;
		}

		int index = 0;
		for (int i = 0; i < goalSteps.length; i++) {
			if (steps == goalSteps[i]) {
				index = i;
			}
		}
		return index;
	}

	private void setupViews() {
		TextView tvTitle = (TextView)findViewById(R.id.title);
		if (firstEntry) {
			findViewById(R.id.btn_save_bottom).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_save_bottom).setOnClickListener(this);
			findViewById(R.id.btn_save).setVisibility(View.GONE);
			tvTitle.setText("米有氧");
			((TextView)findViewById(R.id.tv_introduction)).setText("每天走路，达到步数目标即可赚取大米，连续完成还有加倍奖励。");
		}
		else {
			findViewById(R.id.btn_save_bottom).setVisibility(View.GONE);
			findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_save).setOnClickListener(this);
			tvTitle.setText("目标");
			((TextView)findViewById(R.id.tv_introduction)).setText("根据世界卫生组织建议，你每天需要进行中等强度的运动40分钟，相当于快走8000步");
		}

		findViewById(R.id.btn_back).setOnClickListener(this);

		// Starts as the stored goal and is replaced by the label the wheel later reports as
		// selected.
		selectedGoal = StepCounter2.getInstance().getRecord().getStepGoal();
		// Adds the offset of 1 to match the wheel index used in updateHints; onSelected reports the index
		// shifted by the offset.
		updateHints(indexOfGoal(selectedGoal) + 1);

		wheel = (WheelView)findViewById(R.id.wheel);
		wheel.setOffset(1);
		wheel.setSeletion(indexOfGoal(selectedGoal));
		wheel.setItems(buildGoalLabels());
		wheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				if (!TextUtils.isEmpty(item)) {
					// Labels come from goalSteps, so parsing one gives back a goal value; an empty
					// label keeps the previous goal.
					selectedGoal = Integer.valueOf(item);
				}
				updateHints(selectedIndex);
			}

			@Override
			public void onScrolled(int selectedIndex) {
				updateHints(selectedIndex);
			}
		});
	}

	private List<String> buildGoalLabels() {
		List<String> goals = new ArrayList<>();
		for (int step : goalSteps) {
			goals.add(String.valueOf(step));
		}

		return goals;
	}

	private void finishSetup() {
		finish();
		// finish only schedules the close, so the next screen still starts after it.
		if (firstEntry) {
			startActivity(new Intent(this, MoveEntryActivity.class));
		}
	}

	private void loadFirstEntryFlag() {
		// The stored value is read (true when unset) before it is cleared, so only the first visit
		// to this screen gets the first-entry layout.
		firstEntry = PrefsUtil.getBoolean2("rice_donate", "move_first_entry", true);
		if (PrefsUtil.getBoolean2("rice_donate", "move_first_entry", true)) {
			PrefsUtil.putBoolean2("rice_donate", "move_first_entry", false);
		}
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.btn_save:
			case R.id.btn_save_bottom:
        		// The goal the wheel shows: the one picked, or the one it opened on.
        		StepCounter2.getInstance().getRecord().setStepGoal(goalSteps[indexOfGoal(selectedGoal)]);
        		StepCounter2.getInstance().save();
        		finishSetup();
        		break;

			case R.id.btn_back:
				finish();
				break;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_goal_setting);
		// Config values replace the built-in list; null or an empty array falls back to it.
		goalSteps = ConfigStore.getWalkGoalRices();
		if (goalSteps == null || goalSteps.length == 0) {
			goalSteps = GOAL_STEPS;
		}

		// Must run before setupViews, which reads firstEntry to choose the buttons and texts.
		loadFirstEntryFlag();
        setupViews();
	}

}
