/*
 * Lets the user pick a daily step goal from a fixed list on a wheel, shows reward rows that depend
 * on the goal's position in that list, and saves the choice through RiceDataManager. onCreate
 * reads a first-entry flag from shared preferences, clears it at once, and uses it to choose the
 * save button, title and introduction text. The `goal` field starts as the stored goal, is what
 * the save handler writes, and a GoalWheelListener is given this activity. On first entry, saving
 * also opens MoveEntryActivity.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.manager.RiceDataManager;
import com.dalmetia.ricedonate.framework.widgets.pickerview.WheelView;

import java.util.ArrayList;
import java.util.List;

public class MoveGoalActivity extends MBaseActivity implements View.OnClickListener{
	/**
	 * Kept in descending order: indexOfGoal treats the first entry as the maximum and the last as
	 * the minimum, and the wheel shows the entries in this order.
	 */
	private static final int[] goalOptions = {20000 , 15000,10000, 9000,8000, 7000,6000, 5000,4000, 2000};
	private WheelView wheelView;
	int goal =0;
	private boolean firstEntry = false;
	/**
	 * Hides both rows first so only the one matching rewardType stays visible; onCreate passes
	 * index+2, e.g. goal 20000 (index 0) gives 2 and shows neither row, goal 4000 (index 8) gives
	 * 10 and shows rl_pig.
	 */
	final void updateRewardViews(int rewardType){
		findViewById(R.id.rl_evil).setVisibility(View.GONE);
		findViewById(R.id.rl_pig).setVisibility(View.GONE);
		if(rewardType == 1){
			findViewById(R.id.rl_evil).setVisibility(View.VISIBLE);
		}
		if(rewardType == goalOptions.length){
			findViewById(R.id.rl_pig).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns the same static array used by the wheel and the index lookup.
	 */
	public static int[] getGoalOptions() {
		return goalOptions;
	}

	// Out-of-range goals fall back to 20000; unknown goals map to index 0
	private static int indexOfGoal(int goal){
		// Example: 25000 and 1000 both fall outside 2000..20000, become 20000 and give index 0;
		// 3000 is in range but matches no entry, so it also gives 0.
		if(goal > goalOptions[0] || goal < goalOptions[goalOptions.length-1]){
			goal = 20000;
		}
		int index = 0;
		// The entries are distinct, so at most one index matches.
		for(int i = 0; i < goalOptions.length; i++){
			if(goal == goalOptions[i]){
				index = i;
			}
		}
		return index;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
		case R.id.btn_save_bottom:
			// Writes the field as last set, which on open is the stored goal.
			RiceDataManager.getInstance().getMoveConfig().setGoalSteps(Integer.valueOf(goal));
			RiceDataManager.getInstance().save();
			finish();
			// finish() only marks the activity to close, so the startActivity below still runs
			// from this context.
			if(firstEntry){
				startActivity(new Intent(this , MoveEntryActivity.class));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_goal_setting);
		SharedPreferences sp = DonateApplication.getInstance().getSharedPreferences("rice_donate",
				Context.MODE_PRIVATE);
		// A missing key reads as true, so the first open takes the first-entry branch.
		firstEntry = sp.getBoolean("move_first_entry", true);
		if(firstEntry){
			// Cleared before any save, so later opens show the normal layout even if this screen
			// is left with the back button.
			sp.edit().putBoolean("move_first_entry", false).commit();
		}
		
		TextView tv_title = (TextView) findViewById(R.id.title);
		if(firstEntry){
			findViewById(R.id.btn_save_bottom).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_save_bottom).setOnClickListener(this);
			findViewById(R.id.btn_save).setVisibility(View.GONE);
			tv_title.setText("米有氧");
			TextView introduction = (TextView)findViewById(R.id.tv_introduction);
			introduction.setText("每天走路，达到步数目标即可赚取大米，连续完成还有加倍奖励。");
		}else{
			findViewById(R.id.btn_save_bottom).setVisibility(View.GONE);
			findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_save).setOnClickListener(this);
			tv_title.setText("目标");
			TextView introduction = (TextView)findViewById(R.id.tv_introduction);
			introduction.setText("根据世界卫生组织建议，你每天需要进行中等强度的运动40分钟，相当于快走8000步");
		}
		findViewById(R.id.btn_back).setOnClickListener(this);
		goal = RiceDataManager.getInstance().getMoveConfig().getGoalSteps();
		// The +2 shift means onCreate passes values from 2 to 11 into updateRewardViews.
		updateRewardViews(indexOfGoal(goal) + 2);
		wheelView = (WheelView) findViewById(R.id.wheel);
		wheelView.setOffset(1);
		wheelView.setSeletion(indexOfGoal(goal));
		List<String> lis = new ArrayList<String>();
		// Labels come from goalOptions in order, so wheel position i stands for goalOptions[i],
		// matching the index passed to setSeletion.
		for(int value : goalOptions){
			lis.add(String.valueOf(value));
		}
		wheelView.setItems(lis);
		wheelView.setOnWheelViewListener(new GoalWheelListener(this));
	}

}
