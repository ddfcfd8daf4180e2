/*
 * Holds one user's step state and converts it to and from a single JSON string. The three step
 * counters are stored through AppUtils.permuteNibbles and read back through unpermuteNibbles. The
 * record also keeps a day-by-day StepHistory, a QuarterStepCounter and a UserBodyInfo, plus goal
 * and rice fields. fromJson migrates an older hour-based layout into quarters. recordSteps feeds
 * both step stores, while syncPendingSteps and setCurrentSteps move the sync marks that decide how
 * many steps the next upload sends. Most methods after getDaysSteps are aliases that forward to
 * the core getters and setters.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepRecord {
	public int goalCompleteDays = 0;
	public String userId;
	/**
	 * This is the start of the current day window, reset by updateZeroTime, and it is written to
	 * JSON unencoded.
	 */
	private long zeroTime;
	/**
	 * Running step total in permuteNibbles form. getTotalDistance decodes it and clamps negative
	 * values to 0.
	 */
	private int totalDistance;
	/**
	 * Although public, this holds the permuteNibbles form, not a plain count.
	 */
	public int lastSyncSteps;
	private int lastSteps;
	/**
	 * Pending values round-trip through the "unsync" array in order.
	 */
	public List<Integer> unsyncList;
	private long lastGoalRiceTime;
	private int lastGoalRiceRice;
	private long lastGoalConsTime;
	private UserBodyInfo userInfo;
	// The daily step goal picked in MoveGoalActivity.
	private int stepGoal;

	private StepHistory daysStepsHistory = new StepHistory();
	private QuarterStepCounter quarterStepsHolder = new QuarterStepCounter();

	/**
	 * Each counter starts as the encoded form of 0, so later decoding reads them correctly.
	 */
	public StepRecord() {
		totalDistance = AppUtils.permuteNibbles(0);
		lastSteps = AppUtils.permuteNibbles(0);
		lastSyncSteps = AppUtils.permuteNibbles(0);
		userInfo = new UserBodyInfo();
		unsyncList = new LinkedList<Integer>();
	}

	/**
	 * Any exception stops parsing at that point and returns the record filled so far. A missing
	 * "total_dis" key ends parsing before the later fields are read.
	 */
	public static StepRecord fromJson(String json) {
		StepRecord data = new StepRecord();
		try {
			JSONObject obj = new JSONObject(json);
			if (obj == null) {
				return data;
			}
			data.totalDistance = AppUtils.permuteNibbles(obj.getInt("total_dis"));
			
			JSONArray unsyncArray = obj.optJSONArray("unsync");
			if (unsyncArray != null) {
				int l = unsyncArray.length();
				for(int i=0; i< l; i++){
					data.unsyncList.add(unsyncArray.getInt(i));
				}
			}
			
			data.lastSteps = AppUtils.permuteNibbles(obj.optInt("last_steps"));
			data.lastSyncSteps = AppUtils.permuteNibbles(obj.optInt("last_SyncSteps"));
			data.zeroTime = obj.optLong("zero_time");
			// If the stored zero_time is more than a day old, the window is moved to today's
			// midnight.
			data.updateZeroTime(System.currentTimeMillis());
			data.lastGoalRiceTime = obj.optLong("last_goal_riceTime");
			data.lastGoalRiceRice = obj.optInt("last_goal_rice_rice");
			data.lastGoalConsTime = obj.optLong("last_goal_consTime");
			data.goalCompleteDays = obj.optInt("goal_completeDays");
			data.stepGoal = obj.optInt("step_goal");
			
			
			obj.optJSONObject("hour_steps");
			
			JSONObject dsteps = obj.optJSONObject("days_steps");
			if (dsteps != null) {
				data.daysStepsHistory.setDailySteps(dsteps);
				// Adding 0 only makes sure today's key exists in the loaded map.
				data.daysStepsHistory.addSteps(0, System.currentTimeMillis());
			}

			JSONObject qsteps = null;
			// An older record has hour_steps but no quarter_steps. Its hour counts are converted
			// once here, and toJson then writes quarter_steps, so the next load takes the else
			// branch. If conversion returns null, the quarter counter keeps its defaults.
			if (!obj.has("quarter_steps") && obj.has("hour_steps")) {
				// quarter steps migration
				qsteps = StepRecord.convertHourToQuarter(obj.getString("hour_steps"));
			} else {
				qsteps = obj.optJSONObject("quarter_steps");
			}

			if (qsteps != null) {
				data.quarterStepsHolder.loadFromJson(qsteps);
				data.quarterStepsHolder.addSteps(0, System.currentTimeMillis());
			}

			JSONObject uInfo = obj.optJSONObject("user_info");
			if (uInfo != null) {
				data.userInfo.loadFromJson(uInfo);
			}

		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		return data;
	}

	public static String toJson(StepRecord data) {
		String json = null;
		JSONObject obj = new JSONObject();
		try {
			obj.put("zero_time", data.zeroTime);
			obj.put("total_dis", AppUtils.unpermuteNibbles(data.totalDistance));
			obj.put("last_SyncSteps", AppUtils.unpermuteNibbles(data.lastSyncSteps));
			obj.put("last_steps", AppUtils.unpermuteNibbles(data.lastSteps));

			obj.put("last_goal_riceTime", data.lastGoalRiceTime);
			obj.put("last_goal_rice_rice", data.lastGoalRiceRice);
			obj.put("last_goal_consTime", data.lastGoalConsTime);
			obj.put("goal_completeDays", data.goalCompleteDays);
			obj.put("step_goal", data.stepGoal);
			
			//未同步的记录
			JSONArray unsync = new JSONArray();
			int l = data.unsyncList.size();
			for(int i=0; i< l; i++){
				unsync.put(i, data.unsyncList.get(i));
			}
			obj.put("unsync", unsync);

			JSONObject dsteps = data.daysStepsHistory.getDailySteps();
			obj.put("days_steps", dsteps);

			JSONObject qsteps = data.quarterStepsHolder.toJson();
			obj.put("quarter_steps", qsteps);

			JSONObject uInfo = data.userInfo.toJson();
			obj.put("user_info", uInfo);

			json = obj.toString();
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
		return json;
	}

	/**
	 * The input is the hour_steps value re-read as its own JSON object, which must hold a
	 * "hour_steps" array and a "zero_time" value.
	 */
	private static JSONObject convertHourToQuarter(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);

		JSONArray hourSteps = obj.getJSONArray("hour_steps");
		int[] hsteps = new int[24];
		int len = hourSteps.length();
		// Anything other than exactly 24 hourly values is treated as unconvertible, and null is
		// returned.
		if (len != 24) {
			return null;
		} else {
			for (int i = 0; i < 24; i++) {
				hsteps[i] = AppUtils.permuteNibbles(hourSteps.getInt(i));
			}
		}

		JSONObject qobj = new JSONObject();
		JSONArray arr = new JSONArray();
		// Each hour's count goes into the first of its four quarter slots and the other three are
		// 0, so hour 3's count lands in slot 12. Values pass through permuteNibbles and then
		// unpermuteNibbles.
		for (int i = 0; i < 96; i++) {
			if (i % 4 == 0) {
				arr.put(AppUtils.unpermuteNibbles(hsteps[i / 4]));
			} else {
				arr.put(0);
			}
		}
		qobj.put("quarter_steps", arr);
		qobj.put("zero_time", obj.getString("zero_time"));
		return qobj;
	}

	/**
	 * Returns true while time is within 24 hours after zeroTime. Otherwise it moves zeroTime to
	 * the local midnight of time and returns false.
	 */
	private boolean updateZeroTime(long time) {
		if (time > zeroTime + 24 * 3600 * 1000) {
			Date d = new Date(time);
			long od = d.getHours() * 3600 + d.getMinutes() * 60;
			od += d.getSeconds();
			// Only whole seconds are subtracted, so the milliseconds remain. A time of
			// 14:30:15.250 gives 00:00:00.250 of that day.
			zeroTime = time - 1000 * od;
			return false;
		} else {
			return true;
		}
	}

	private int getLastSyncSteps() {
		return AppUtils.unpermuteNibbles(lastSyncSteps);
	}

	/**
	 * This has a side effect. It copies the encoded total into lastSyncSteps, then returns total
	 * minus lastSteps. With a total of 5000 and lastSteps of 3000, it returns 2000. getStepCount
	 * and getTodayIncrement call this too, so they move the mark as well.
	 */
	public int syncPendingSteps() {
		lastSyncSteps = totalDistance;
		int delta = getTotalDistance() - getLastSteps();
		return delta;
	}

	public void setTotalDistance(int totalDistance) {
		this.totalDistance = AppUtils.permuteNibbles(totalDistance);
	}

	public void setLastGoalRiceTime(long lastGoalRiceTime) {
		this.lastGoalRiceTime = lastGoalRiceTime;
	}

	public int getLastSteps() {
		return AppUtils.unpermuteNibbles(lastSteps);
	}

	/**
	 * delta is the number of steps counted since the last sync mark. With a total of 5200,
	 * lastSync at 5000 and a current of 8000, delta is 200. The total becomes 8200, lastSync
	 * becomes 8200 and lastSteps becomes 8000, so the next syncPendingSteps returns 200.
	 */
	public void setCurrentSteps(int currentSteps) {
		int delta = getTotalDistance() - getLastSyncSteps();

		totalDistance = AppUtils.permuteNibbles(currentSteps + delta);
		lastSyncSteps = totalDistance;
		lastSteps = AppUtils.permuteNibbles(getTotalDistance() - delta);
	}

	/**
	 * Negative decoded values are reported as 0, and callers such as addTotalDistance build on the
	 * clamped value.
	 */
	public int getTotalDistance() {
		int distance = AppUtils.unpermuteNibbles(totalDistance);
		return distance < 0 ? 0 : distance;
	}

	public void setGoalCompleteDays(int goalCompleteDays) {
		this.goalCompleteDays = goalCompleteDays;
	}

	public int getQuarterStepCount() {
		return quarterStepsHolder.getTotalSteps();
	}

	public void setLastGoalRiceRice(int rice) {
		this.lastGoalRiceRice = rice;
	}

	public long getLastGoalConsTime() {
		return lastGoalConsTime;
	}

	public void addTotalDistance(int steps) {
		totalDistance = AppUtils.permuteNibbles(getTotalDistance() + steps);
	}

	public int getVersion() {
		return 1;
	}

	/**
	 * This updates only the day and quarter stores. totalDistance and the sync marks are
	 * unchanged.
	 */
	public void recordSteps(int steps) {
		daysStepsHistory.addSteps(steps, System.currentTimeMillis());
		quarterStepsHolder.addSteps(steps, System.currentTimeMillis());
	}

	public long getLastGoalRiceTime() {
		return lastGoalRiceTime;
	}

	public int getLastGoalRiceRice() {
		return lastGoalRiceRice;
	}

	public int getGoalCompleteDays() {
		return goalCompleteDays;
	}

	public UserBodyInfo getUserInfo() {
		return userInfo;
	}

	public QuarterStepCounter getQuarterSteps() {
		return quarterStepsHolder;
	}

	public StepHistory getDaysSteps() {
		return daysStepsHistory;
	}

	/*
	 * The names the screens and the uploader use for the members above.
	 */

	public int getStepCount() {
		// Each call also sets lastSyncSteps, as described on syncPendingSteps.
		return syncPendingSteps();
	}

	public int getTodayIncrement() {
		return syncPendingSteps();
	}

	public int getStepGoal() {
		return stepGoal;
	}

	public int getGoalSteps() {
		return stepGoal;
	}

	public void setStepGoal(int stepGoal) {
		this.stepGoal = stepGoal;
	}

	/**
	 * The server's total after a sync: setCurrentSteps keeps the steps walked while the sync was
	 * under way, so the next sync sends only the steps since.
	 */
	public void setAllStepNum(int allStepNum) {
		setCurrentSteps(allStepNum);
	}

	public int getTotalStep() {
		return getTotalDistance();
	}

	public void setTotalStep(int totalStep) {
		setTotalDistance(totalStep);
	}

	public void setWalkGoalPerDay(int days) {
		setGoalCompleteDays(days);
	}

	public void setWalkGoalConsDay(int days) {
		setGoalCompleteDays(days);
	}

	public void setGoalDays(int days) {
		setGoalCompleteDays(days);
	}

	public int getConsecutiveDays() {
		return getGoalCompleteDays();
	}

	public int getTodaySteps() {
		return getQuarterStepCount();
	}

	public int getTotalSteps() {
		return getQuarterStepCount();
	}

	public long getLastDonateTime() {
		return getLastGoalRiceTime();
	}

	public long getLastExchangeTime() {
		return getLastGoalRiceTime();
	}

	public int getTodayRice() {
		return getLastGoalRiceRice();
	}

	public void setTodayRice(int rice) {
		setLastGoalRiceRice(rice);
	}

	public QuarterStepCounter getQuarterCounter() {
		return getQuarterSteps();
	}

	public UserBodyInfo getUserBodyInfo() {
		return getUserInfo();
	}
}
