/*
 * Keeps per-day step totals in a JSONObject keyed by a date string from dateKey, and reads fixed
 * windows of past days from it. addSteps adds to a day's count. setDailySteps swaps in a whole
 * map, and StepRecord uses getDailySteps to persist that same object. The window readers step back
 * whole 24-hour spans from now and treat any missing day as 0.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import android.text.format.Time;

import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class StepHistory {
	/**
	 * Maps a dateKey string to that day's int total. setDailySteps replaces this reference with
	 * the caller's object without copying it, so later changes show up in both.
	 */
	private JSONObject dailySteps = new JSONObject();
	private long lastSyncTime;

	public StepHistory() {
		initialize();
		long lt = System.currentTimeMillis();
		setLastSyncTime(lt);
	}

	/**
	 * Save the last data sync time
	 */
	private void setLastSyncTime(long time) {
		lastSyncTime = AppUtils.startOfDay(time);
	}

	private void initialize() {

	}

	/**
	 * The key is the year, then a two-digit month, then a two-digit day, from
	 * android.text.format.Time in the default zone. Time.month runs from 0 to 11, so the month
	 * part runs from 00 to 11.
	 */
	public String dateKey(long time) {
		String ds = "";
		Time t = new Time();
		t.set(time);

		ds += t.year;

		if (t.month < 10)
			ds += "0" + t.month;
		else
			ds += t.month;

		if (t.monthDay < 10)
			ds += "0" + t.monthDay;
		else
			ds += t.monthDay;

		return ds;
	}

	/**
	 * Add steps to the date's total
	 * 
	 * @param date
	 */
	public void addSteps(int addSteps, long date) {
		String dKey = dateKey(date);
		try {
			// A day with no entry starts from 0. StepRecord calls this with 0 steps just to create
			// today's key.
			int dKeySteps = dailySteps.optInt(dKey, 0);
			dKeySteps += addSteps;
			dailySteps.put(dKey, dKeySteps);
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}

	/**
	 * Always returns true, and keeps the object itself rather than a copy.
	 */
	public boolean setDailySteps(JSONObject jsonObject) {

		dailySteps = jsonObject;

		return true;
	}

	/**
	 * Index i reads the day 7-i days ago, so index 0 is seven days ago and index 6 is yesterday.
	 * Today is never included.
	 */
	public int[] getLast7DaysSteps() {
		long time = System.currentTimeMillis();
		int[] last7Steps = new int[7];
		for (int i = 0; i < 7; i++) {
			last7Steps[i] = dailySteps.optInt(dateKey(time - (7 - (long) i) * 86400 * 1000), 0);
		}
		return last7Steps;
	}

	/**
	 * Like getLast7DaysSteps over nine days: index 0 is nine days ago and index 8 is yesterday.
	 */
	public int[] getLast9DaysSteps() {
		long time = System.currentTimeMillis();
		int[] last9Steps = new int[9];
		for (int i = 0; i < 9; i++) {
			last9Steps[i] = dailySteps.optInt(dateKey(time - (9 - (long) i) * 86400 * 1000), 0);
		}
		return last9Steps;
	}

	/**
	 * Re-aligns the last seven days so that index 0 is this week's Sunday. With Calendar's
	 * Sunday=1 … Saturday=7, tt = 8 - dayOfWeek. On a Wednesday (4), tt is 4, so indexes 0-2 get
	 * Sunday to Tuesday from ori7Steps[4..6] and indexes 3-6 are 0. On a Sunday, tt is 7 and every
	 * entry is 0.
	 */
	public int[] getWeekSteps() {

		long time = System.currentTimeMillis();
		int[] week7Steps = new int[7];
		int[] ori7Steps = new int[7];
		for (int i = 0; i < 7; i++) {
			ori7Steps[i] = dailySteps.optInt(dateKey(time - (7 - (long) i) * 86400 * 1000), 0);
		}
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		int tt = 8 - dayOfWeek;
		for (int i = 0; i < 7; i++) {
			if (i + tt < 7) {
				week7Steps[i] = ori7Steps[i + tt];
			} else {
				week7Steps[i] = 0;
			}
		}
		return week7Steps;
	}

	/**
	 * Returns the daily steps total
	 * 
	 * @return json
	 */
	public JSONObject getDailySteps() {
		return this.dailySteps;
	}
}
