/*
 * Turns raw sensor events into a daily step total. Hardware step-counter readings become today's
 * count relative to a stored baseline, and accelerometer steps recognized by StepDetector build a
 * separate count; maxStep is the highest today's total has reached. All counts are kept through
 * PrefsUtil under "step", reloaded by loadState before each update and written back by saveState
 * after it. Increases reach registered StepListeners one tick per step, or StepCounter2 in bulk
 * for large jumps, and StepService is told to refresh its notification. updateWindowCounts tallies
 * once a day which source ran ahead, and StepService reads those tallies when choosing sensors.
 */
package com.dalmetia.ricedonate.fetchrice.step;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.dalmetia.ricedonate.fetchrice.step.sensor.StepDetector;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.util.ArrayList;

public class StepCounter implements SensorEventListener {
	
	/**
	 * These key names are shared with StepService, which reads the two window tallies.
	 */
	public static String prefsName = "step";
	public static String counterWindowKey = "counter_win3";
	public static String steperWindowKey = "steper_win3";
	public static String lastCompareTimeKey = "lastCompareTime3";
	public static String lastSaveTimeKey = "last_save_time3";
	
	public static String todayBeginStepKey = "today_begin_step3";
	public static String lastCounterStepKey = "last_counter_step3";
	public static String lastSteperStepKey = "last_steper_step3";
	public static String lastSaveStepKey = "last_save_step3";
	
	private StepService service;
	/**
	 * Shake-gesture state kept only in memory, not persisted.
	 */
	private boolean stepTriggered = false;
	private int shakeCount = 0;
	private long lastShakeTime = 0;
	private ArrayList<StepListener> listeners;
	private StepDetector shakeDetector;

	/**
	 * Mirrors of the persisted values; loadState refreshes them before each use, so values left
	 * over from an earlier event are not relied on.
	 */
	private int todayBeginStep = 0;
	private boolean flag = false;
	private int counterStep = 0;
	private int steperStep = 0;
	private int maxStep = 0;
	private long lastSaveTime = 0;
	
	public StepCounter() {
		this.listeners = new ArrayList<StepListener>();
		this.shakeDetector = new StepDetector();	
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		handleCounterEvent(event);
		handleShakeEvent(event);
	}

	private void handleCounterEvent(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_STEP_COUNTER) {
			return;
		}
		// The whole update runs once per listener. After the first iteration saves maxStep, the
		// reload in later iterations finds no increase, so only the first listener gets ticks.
		// With no listeners the event is ignored.
		for (StepListener l : this.listeners) {
			float values[] = event.values;
			int value = (int) values[0];
			loadState();

			// A reading below baseline plus today's count means the hardware counter went back, as
			// after a reboot, so the baseline is shifted to keep today's count. Example: baseline
			// 5000, count 300, reading 100 gives baseline -200; the count stays 300, and a later
			// reading of 150 gives 350.
			if (value < todayBeginStep + counterStep) {
				todayBeginStep = value - counterStep;
				PrefsUtil.putInt2(prefsName, todayBeginStepKey, todayBeginStep);
			}
			// loadState resets the baseline to 0 on a new day, so the first reading becomes the
			// baseline and today's count starts at 0.
			if (todayBeginStep == 0) {
				todayBeginStep = value;
				PrefsUtil.putInt2(prefsName, todayBeginStepKey, todayBeginStep);
			} 
			counterStep = value - todayBeginStep;
			if (counterStep > maxStep) {
				// Jumps over 200 go to StepCounter2.addSteps in one call instead of per-step
				// ticks: maxStep 1000 and count 1250 give addSteps(250). A failure is only logged,
				// and maxStep still advances.
				if (counterStep - maxStep > 200) {
					try {
						StepCounter2.getInstance().addSteps(counterStep - maxStep);
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
					}
				} else {
					for (int idx = 0; idx < counterStep - maxStep; ++idx) {
						l.onTick();
					}
				}
				maxStep = counterStep;
				saveState();
				updateWindowCounts();
				notifyService();
			}
		}
	}

	/**
	 * On a new day, resets the baseline and all counts and persists them; otherwise reads the four
	 * stored values.
	 */
	private void loadState() {
		// Reset the counters when the last save was not today.
		lastSaveTime = PrefsUtil.getLong2(prefsName, lastSaveTimeKey, 0L);
		if (!AppUtils.isToday(lastSaveTime)) {
			lastSaveTime = System.currentTimeMillis();
			PrefsUtil.putLong2("step", lastSaveTimeKey, lastSaveTime);
			todayBeginStep = 0;
			PrefsUtil.putInt2("step", todayBeginStepKey, todayBeginStep);
			counterStep = 0;
			steperStep = 0;
			maxStep = 0;
			saveState();
		} else {
			counterStep = PrefsUtil.getInt2(prefsName, lastCounterStepKey, 0);
			steperStep = PrefsUtil.getInt2(prefsName, lastSteperStepKey, 0);
			maxStep = PrefsUtil.getInt2(prefsName, lastSaveStepKey, 0);
			todayBeginStep = PrefsUtil.getInt2(prefsName, todayBeginStepKey, 0);
		}
	}

	private void handleShakeEvent(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float[] values = event.values;
		if (this.shakeDetector.detectStep(values[0], values[1], values[2])) {
			// A gap of more than 20 s since the last detected step clears the gesture latch, and a
			// gap of more than 5 s restarts the gesture count.
			if (System.currentTimeMillis() - this.lastShakeTime > 20000) {
				this.stepTriggered = false;
			}
			if (!this.stepTriggered && StepSettings.isShakeEnabled()) {
				if (System.currentTimeMillis() - this.lastShakeTime > 5000)  {
					this.shakeCount = 0;
				}
				// Detections one to eight raise shakeCount to 8; the ninth, if each came within 5
				// s of the previous one, fires the gesture. Those nine detections are not counted
				// as ordinary steps. Once it fires, the latch sends later detections to the normal
				// branch until a gap longer than 20 s.
				if (shakeCount == 0) {
					this.shakeCount++;
				} else if (this.shakeCount == 8) {
					this.stepTriggered = true;
					try {
						loadState();
						// Credits 7 steps. StepCounter2 receives them only if the accelerometer
						// count overtakes maxStep, but save() runs either way.
						steperStep += 7;
						if (maxStep < steperStep) {
							maxStep = steperStep;
							saveState();
							updateWindowCounts();
							StepCounter2.getInstance().addSteps(7);
						}
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
					}
					StepCounter2.getInstance().save();
					this.shakeCount = 0;
				} else {
					this.shakeCount++;
				}
			} else {
				// Also taken whenever shaking is disabled. The incremented count is saved only
				// when it overtakes maxStep; otherwise the next loadState restores the stored
				// value.
				for (StepListener l : this.listeners) {
					loadState();
					steperStep++;
					if (maxStep < steperStep) {
						maxStep = steperStep;
						saveState();
						updateWindowCounts();
						l.onTick();
					}
					notifyService();
				}
			}
			// Updated on every detected step, so the gaps checked above are between consecutive
			// detections.
			this.lastShakeTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * maxStep is stored under lastSaveStepKey.
	 */
	private void saveState() {
		PrefsUtil.putInt2(prefsName, lastCounterStepKey, counterStep);
		PrefsUtil.putInt2(prefsName, lastSteperStepKey, steperStep);
		PrefsUtil.putInt2(prefsName, lastSaveStepKey, maxStep);
	}
	
	private void notifyService() {
		if (service != null) {
			service.updateNotification(service);
		}
	}

	/**
	 * Runs once per day, after maxStep reaches 2000. Example: counter 2500 and accelerometer 2700
	 * give 2700 < 2800, so the counter tally rises. The day is marked even when no tally changes,
	 * and the tallies freeze once either reaches 2.
	 */
	public void updateWindowCounts() {		
		if (maxStep < 2000) {
			return;
		}
		long compareTime = PrefsUtil.getLong2(prefsName, lastCompareTimeKey, 0L);
		if (!AppUtils.isToday(compareTime)) {
			PrefsUtil.putLong2(prefsName, lastCompareTimeKey, System.currentTimeMillis());
			int counterWindows = PrefsUtil.getInt2(prefsName, counterWindowKey, 0);
			int steperWindows = PrefsUtil.getInt2(prefsName, steperWindowKey, 0);
			if (counterWindows < 2 && steperWindows < 2) {
				if (this.steperStep < this.counterStep + 300) {
					++counterWindows;
				} else {
					++steperWindows;
				}
				PrefsUtil.putInt2(prefsName, counterWindowKey, counterWindows);
				PrefsUtil.putInt2(prefsName, steperWindowKey, steperWindows);
			}
		}
	}

	public void setService(StepService service) {
		this.service = service;
	}
	public void addListener(StepListener l) {
		this.listeners.add(l);
	}
}
