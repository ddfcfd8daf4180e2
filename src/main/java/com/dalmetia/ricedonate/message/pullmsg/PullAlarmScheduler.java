/*
 * Schedules one-shot AlarmManager broadcasts to PullReceiver, one per message kind, each at the
 * next wall-clock point that its time method computes from minutes since local midnight. Each kind
 * has a fixed request code and action. FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for
 * that pair, so a new schedule takes the place of the old one, and cancelAlarm rebuilds the same
 * pair to remove one. scheduleAllPulls sets every kind, sets the two back alarms only while their
 * stored marker is zero, and then sets a step-start broadcast ten seconds later. Nothing here
 * repeats an alarm after it fires.
 */
package com.dalmetia.ricedonate.message.pullmsg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmetia.ricedonate.framework.RicePreferences;
import com.dalmetia.ricedonate.fetchrice.ricemove.RiceBootReceiver;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.util.Calendar;

/**
 * 用户主动拉去消息的闹钟管理器
 */
public class PullAlarmScheduler {
	/**
	 * Minutes since midnight for the move alarm; it starts at 21:00 (1260) and is overwritten from
	 * preferences on every movePullTime call.
	 */
	private static int movePushMinutes = (21 * 60);

	// 下一个时间点：8:30、12:00、15:00、18:00、21:00，过了21:00则为次日8:30
	private static long innerPullTime(){
		Calendar c = Calendar.getInstance();
		int cur_minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
		long interval;
		// Minutes since midnight: 510 is 8:30, and 1950 is 1440 + 510, which is 8:30 tomorrow. At
		// 13:20 (800) the 900 branch gives 100 minutes, or 6,000,000 ms.
		if(cur_minutes < 510){
			interval = (510 - cur_minutes) * 60 * 1000;
		}else if(cur_minutes < 720){
			interval = (720 - cur_minutes) * 60 * 1000;
		}else if(cur_minutes < 900){
			interval = (900 - cur_minutes) * 60 * 1000;
		}else if(cur_minutes < 1080){
			interval = (1080 - cur_minutes) * 60 * 1000;
		}else if(cur_minutes < 1260){
			interval = (1260 - cur_minutes) * 60 * 1000;
		}else {
			interval = (1950 - cur_minutes) * 60 * 1000;
		}
		DebugLog.logWarn("------- Inner  interval:" + interval);
		// Seconds are not subtracted, so the alarm lands at the target minute plus the current
		// second count. The int products stay at or below 117,000,000, so they do not overflow.
		return (interval + System.currentTimeMillis());
	}
	
	// 下一个周六15:30
	private static long chatPullTime(){
		Calendar c = Calendar.getInstance();
		int cur_minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and 930 is 15:30. On Wednesday (4) at
		// 10:00 (600) the first branch gives 3 * 1440 + 930 - 600 = 4650 minutes.
		int cur_week_day = c.get(Calendar.DAY_OF_WEEK);
		long interval;

		if(cur_week_day < 7){
			interval = ((7 - cur_week_day) * 24 * 60 + 930 - cur_minutes) * 60 * 1000;
		}else if(cur_week_day == 7){
			if(cur_minutes < 930){
				interval = (930 - cur_minutes) * 60 * 1000;
			}else{
				// Saturday at or after 15:30: 11010 is 7 * 1440 + 930, the same time a week later.
				interval = (11010 - cur_minutes) * 60 * 1000;
			}
		}else{
			interval = ((14 - cur_week_day) * 24 * 60 + 930 - cur_minutes) * 60 * 1000;
		}

		DebugLog.logWarn("------- Chat  interval:" + interval);
		return (interval + System.currentTimeMillis());
	}
	
	private static long movePullTime(){
		Calendar c = Calendar.getInstance();
		int cur_minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
		long interval;
		// Reads the configured hour and minute each time, so a changed setting applies from the
		// next scheduling on.
		// move_push_min holds the clock page's minute-wheel index, in ten-minute steps.
		movePushMinutes = RicePreferences.getInstance().getInt("move_push_hour", 21) * 60 + RicePreferences.getInstance().getInt("move_push_min", 0) * 10;

		// Equal minutes take the else branch, so the alarm is set for tomorrow. At 20:45:30 with
		// the default 21:00, the interval is 15 minutes minus 30 seconds, or 870,000 ms, which
		// lands on the exact minute.
		if(cur_minutes < movePushMinutes){
			interval = (movePushMinutes - cur_minutes) * 60 * 1000 - (c.get(Calendar.SECOND) * 1000);
		}else{
			interval = (movePushMinutes + 24 * 60 - cur_minutes) * 60 * 1000 - (c.get(Calendar.SECOND) * 1000);
		}

		DebugLog.logWarn("--------Move  interval:" + interval);
		return (interval + System.currentTimeMillis());
	}
	
	private static long cardPullTime(){
		Calendar c = Calendar.getInstance();
		int cur_minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
		long interval;
		// 540 is 9:00, and 1980 is 1440 + 540, which is 9:00 tomorrow; that value is used from
		// 9:00 onward.
		if(cur_minutes < 540){
			interval = (540 - cur_minutes) * 60 * 1000;
		}else {
			interval = (1980 - cur_minutes) * 60 * 1000;
		}
		DebugLog.logWarn("--------Card  interval:" + interval);
		return (interval + System.currentTimeMillis());
	}
	
	private static long knownPullTime(){
		Calendar c = Calendar.getInstance();
		int cur_minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
		long interval;
		// 718 is 11:58, and 2158 is 1440 + 718, which is 11:58 tomorrow.
		if(cur_minutes < 718){
			interval = (718 - cur_minutes) * 60 * 1000;
		}else {
			interval = (2158 - cur_minutes) * 60 * 1000;
			
		}
		DebugLog.logWarn("------- Known  interval:" + interval);
		return (interval + System.currentTimeMillis());
	}
	
	private static long backShortPullTime(){
		Calendar c = Calendar.getInstance();
		int cur_minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
		long interval;
		// Same 9:00 schedule as cardPullTime; only the log label differs.
		if(cur_minutes < 540){
			interval = (540 - cur_minutes) * 60 * 1000;
		}else {
			interval = (1980 - cur_minutes) * 60 * 1000;
		}
		DebugLog.logWarn("--------Back short interval:" + interval);
		return (interval + System.currentTimeMillis());
	}
	
	private static long backLongPullTime(){
		Calendar c = Calendar.getInstance();
		int cur_minutes = (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
		long interval;
		// Same 9:00 schedule as cardPullTime and backShortPullTime.
		if(cur_minutes < 540){
			interval = (540 - cur_minutes) * 60 * 1000;
		}else {
			interval = (1980 - cur_minutes) * 60 * 1000;
		}
		DebugLog.logWarn("--------Back long interval:" + interval);
		return (interval + System.currentTimeMillis());
	}
	
	/**
	 * Each schedule method builds its own current PendingIntent, so calling this again moves every
	 * daily alarm to its next point and does not add duplicates.
	 */
	public static void scheduleAllPulls(Context context) {
		scheduleInnerPull(context);
		scheduleKnownPull(context);
		scheduleMovePull(context);
		scheduleChatPull(context);
		scheduleCardPull(context);
		
		// The stored time is written before scheduling, so only a call that reads zero sets the
		// back-short alarm; later calls skip it while the value stays non-zero.
		if(PrefsUtil.getLong2("wake_up_silence", "back_short_time", 0l) == 0) {
			PrefsUtil.putLong2("wake_up_silence", "back_short_time", System.currentTimeMillis());
			scheduleBackShortPull(context);
		}
		
		// Same once-only guard for the back-long alarm, keyed by its own stored time.
		if(PrefsUtil.getLong2("wake_up_silence", "back_long_time", 0l) == 0) {
			PrefsUtil.putLong2("wake_up_silence", "back_long_time", System.currentTimeMillis());
			scheduleBackLongPull(context);
		}
		
		scheduleStepStart(context);
	}

	/**
	 * 在每天的固定时间点拉去inner消息
	 */
	public static void scheduleInnerPull(Context context) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, PullReceiver.class);
		pullIntent.setAction("dalmetia.intent.action.PULL_INNER");
		// Request code 4097 with this action identifies the inner alarm; FLAG_CANCEL_CURRENT
		// cancels any earlier PendingIntent for that pair, so only the newly built one can be
		// delivered.
		PendingIntent pulljPending = PendingIntent.getBroadcast(context, 4097, pullIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP wakes the device at the trigger time, and set fires only once.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, innerPullTime(), pulljPending);
	}
	
	/**
	 * 每天在设定的时间拉去move消息
	 */
	public static void scheduleMovePull(Context context) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, PullReceiver.class);
		pullIntent.setAction("dalmetia.intent.action.PULL_MOVE");
		PendingIntent pulljPending = PendingIntent.getBroadcast(context, 4099, pullIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		// Plain RTC does not wake the device, so unlike the other pull alarms the move broadcast
		// is delivered when the device next wakes after the trigger time.
		alarmMgr.set(AlarmManager.RTC, movePullTime(), pulljPending);
	}
	
	/**
	 * 每天早晨拉去card消息
	 */
	public static void scheduleCardPull(Context context) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, PullReceiver.class);
		pullIntent.setAction("dalmetia.intent.action.PULL_CARD");
		// Request codes differ between kinds, so their PendingIntents do not replace one another.
		PendingIntent pulljPending = PendingIntent.getBroadcast(context, 4102, pullIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, cardPullTime(), pulljPending);
	}
	
	/**
	 * 每天中午拉去know消息
	 */
	public static void scheduleKnownPull(Context context) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, PullReceiver.class);
		pullIntent.setAction("dalmetia.intent.action.PULL_KNOWN");
		PendingIntent pulljPending = PendingIntent.getBroadcast(context, 4098, pullIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, knownPullTime(), pulljPending);
	}
	
	public static void cancelKnownPull(Context context) {
		// Same request code and action as scheduleKnownPull, so this removes that alarm.
		cancelAlarm(context, 4098, "dalmetia.intent.action.PULL_KNOWN");
	}
	
	/**
	 * 每周六拉去chat消息
	 */
	public static void scheduleChatPull(Context context) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, PullReceiver.class);
		pullIntent.setAction("dalmetia.intent.action.PULL_CHAT");
		PendingIntent pulljPending = PendingIntent.getBroadcast(context, 4100, pullIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, chatPullTime(), pulljPending);
	}

	//取消
	public static void cancelInnerPull(Context context) {
		cancelAlarm(context, 4097, "dalmetia.intent.action.PULL_INNER");
	}
	
	public static void cancelChatPull(Context context) {
		cancelAlarm(context, 4100, "dalmetia.intent.action.PULL_CHAT");
	}
	
	/**
	 * 每天早晨拉去back short消息
	 */
	public static void scheduleBackShortPull(Context context) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, PullReceiver.class);
		pullIntent.setAction("dalmetia.intent.action.BACK_SHORT");
		PendingIntent pulljPending = PendingIntent.getBroadcast(context, 4103, pullIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, backShortPullTime(), pulljPending);
	}
	
	/**
	 * 每天早晨拉去back long消息
	 */
	public static void scheduleBackLongPull(Context context) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, PullReceiver.class);
		pullIntent.setAction("dalmetia.intent.action.BACK_LONG");
		PendingIntent pulljPending = PendingIntent.getBroadcast(context, 4104, pullIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, backLongPullTime(), pulljPending);
	}
	
	/**
	 * 取消指定请求码的定时器
	 */
	private static void cancelAlarm(Context context, int requestCode, String action) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, PullReceiver.class);		
		// PendingIntent matching compares actions, so the intent carries the alarm's action.
		pullIntent.setAction(action);
		// A PendingIntent matches an existing one when the request code and intent (action and
		// target component) are equal, so this gives a handle for the alarm set with the same
		// pair, which cancel then removes.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, pullIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(pendingIntent);
	}
	
	/**
	 * 制定计步器开始计步
	 */
	private static void scheduleStepStart(Context context) {
		AlarmManager alarmMgr = getAlarmManager(context);
		Intent pullIntent = new Intent(context, RiceBootReceiver.class);
		pullIntent.setAction("dalmetia.intent.action.STEP_START");
		// Fires ten seconds from now. Without FLAG_CANCEL_CURRENT an existing matching
		// PendingIntent is reused, and set replaces an alarm already scheduled for it.
		PendingIntent pulljPending = PendingIntent.getBroadcast(context, 65537, pullIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10*1000, pulljPending);
	}
	
	/**
	 * 取得AlarmManager
	 */
	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}
	
}
