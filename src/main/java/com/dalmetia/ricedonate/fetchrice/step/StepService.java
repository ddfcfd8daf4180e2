/*
 * Android service that hosts step counting. onCreate raises the ongoing notification, creates a
 * StepCounter that points back to this service, registers it for sensor events, starts the
 * StepCounter2 singleton and adds it as the counter's listener, then listens for screen on/off.
 * updateNotification builds a RemoteViews layout once, choosing it by device model and ROM and
 * caching it in static fields, then refreshes its title with StepCounter2's quarter step count on
 * each call. onDestroy unregisters everything and sets an alarm that asks RiceBootReceiver to
 * start counting again about 16 s later.
 */
package com.dalmetia.ricedonate.fetchrice.step;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.fetchrice.ricemove.MoveSettingActivity;
import com.dalmetia.ricedonate.fetchrice.ricemove.RiceBootReceiver;
import com.dalmetia.ricedonate.fetchrice.ricemove2.MoveActivity2;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.util.RomDetector;

public class StepService extends Service {

	/**
	 * Only screen-off acts, even though screen-on is also registered; it unregisters the sensor
	 * listeners and registers them again, which re-reads the window tallies.
	 */
	public BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (sensorManager != null) {
					unregisterSensors();
					registerSensors();
				}
			}
		}
	};

	/**
	 * Static, so the chosen layout and click intents are built once per process and outlive a
	 * service instance.
	 */
	public static RemoteViews notificationViews = null;
	public static Notification notification = null;
	
	private SensorManager sensorManager;

	private Sensor counterSensor;

	private Sensor stepSensor;
	private StepCounter stepCounter;
	private StepCounter2 stepManager;
	private final IBinder binder = new StepBinder();

	private long lastClickTime = 0;
	
    /**
     * Used with String.matches on Build.MODEL, which must match the whole string; the trailing
     * ".*" makes each a prefix match, so "MI 5s" matches "MI.*".
     */
    private static final String[] miModels = {
        "MI.*",
        "mi.*",
        "HM.*",
        "hm.*"
    };
   
    private static final String[] vivoZteModels = {
        "VIVO.*",
        "vivo.*",
        "SM.*",
        "sm.*",
        "zte.*",
        "ZTE.*"
    };

    private static final String[] oppoModels = {
    	"oppo.*",
    	"OPPO.*"
    };
    
    private static final String[] sensorBlockedModels = {
    	"OPPO R9.*",
    	"MX5.*",
    	"HUAWEI NXT.*",
    	"M576.*",
    	"M462.*",
    	"M570.*",
    	"MI 5.*",    	
    	"SM-G9250",
    	"SM-G9350",
    	"ONEPLUS.*",
    	"Letv.*",
    	"SM-G9300",
    	"SM-G9308"
    };
	
	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
	}

	private void registerSensors() {
		// In keep-awake mode each sensor is registered only while the other source's tally from
		// updateWindowCounts is below 2, and the step counter only on Lollipop or later. For
		// example, an accelerometer tally of 2 leaves the step counter unregistered. Otherwise
		// both are always registered.
		if (StepSettings.isKeepAwakeEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int windows = PrefsUtil.getInt2(StepCounter.prefsName, StepCounter.steperWindowKey, 0);
				if (windows < 2) {
					counterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
					sensorManager.registerListener(stepCounter, counterSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
			
			int windows = PrefsUtil.getInt2(StepCounter.prefsName, StepCounter.counterWindowKey, 0);
			if (windows < 2) {
				stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				sensorManager.registerListener(stepCounter, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} else {
			counterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			sensorManager.registerListener(stepCounter, counterSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
			
			stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(stepCounter, stepSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	/**
	 * Returns true on the first pattern that matches the whole model string.
	 */
	private static boolean modelMatches(String[] models) {
		boolean matches = false;
		String  model = Build.MODEL;
        for (int i = 0; i < models.length; ++i) {
            if (model.matches(models[i])) {
                matches = true;
                break;
            }
        }
        return matches;
    }

	private void unregisterSensors() {
		sensorManager.unregisterListener(stepCounter);
	}

	/**
	 * A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so setting the alarm
	 * again replaces the pending one instead of adding another. RTC_WAKEUP fires even while the
	 * device sleeps.
	 */
	private static void scheduleRestart(Context context) {
		AlarmManager mgr = getAlarmManager(context);
		Intent intent = new Intent(context, RiceBootReceiver.class);
		intent.setAction("dalmetia.intent.action.STEP_START");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 0x10001, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		long second = System.currentTimeMillis() + 16000;
		mgr.set(AlarmManager.RTC_WAKEUP, second, pendingIntent);
	}
	
	private boolean isVivoOrZte() {
		// Always false below Lollipop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return modelMatches(vivoZteModels);
		}
		return false;
	}
	
	private boolean isOppoOrFlyme() {
		RomDetector.RomType romType = RomDetector.getRomType();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(modelMatches(oppoModels) || romType.equals(RomDetector.RomType.FLYME_ROM)) {
				return true;
			} else {
				return false;
			}
		}
		// Below Lollipop this returns true, so older devices that are neither MI nor vivo/ZTE get
		// the custom_notification layout.
		return true;
	}

	// Treats calls within three seconds of the last accepted one as duplicates.
	private boolean isDuplicateCall() {
		long currentTime = System.currentTimeMillis();
		// The second test rejects a last time in the future, after the clock moved back. Example:
		// last 10000 and now 12000 means duplicate; now 13001 means accepted.
		if (currentTime - lastClickTime <= 3000 && lastClickTime <= currentTime) {
			return true;
		}
		lastClickTime = currentTime;
		return false;
	}
	/**
	 * Refreshes at most once per 3 s, so the shown count can lag by up to that long. Layout
	 * priority is MI, then vivo/ZTE, then OPPO/Flyme or pre-Lollipop, then the white layout.
	 */
	public void updateNotification(StepService service) {
		if (isDuplicateCall()) {
			return;
		}
		boolean isMi = modelMatches(miModels);
		if (notificationViews == null) {
			if (isMi) {
				notificationViews = new RemoteViews(service.getPackageName(), R.layout.custom_notification_mi);
			} else {
				if (isVivoOrZte()) {
					notificationViews = new RemoteViews(service.getPackageName(),R.layout.custom_notification_21);
				} else 
					if (isOppoOrFlyme()) {
					notificationViews = new RemoteViews(service.getPackageName(),R.layout.custom_notification);
				} else {
					notificationViews = new RemoteViews(service.getPackageName(),R.layout.custom_notification_white);
				}
			}
			// One-time setup: tapping the root opens MoveActivity2 and the settings icon opens
			// MoveSettingActivity.
			notificationViews.setTextViewText(R.id.tv_content, "每一步为不止更好的自己");
			Intent intent = new Intent(service, MoveActivity2.class);
			PendingIntent pi = PendingIntent.getActivity(service, 0, intent, 0);
			notificationViews.setOnClickPendingIntent(R.id.root, pi );
			Intent intent2=new Intent(service, MoveSettingActivity.class);
			PendingIntent pi2 = PendingIntent.getActivity(service, 0, intent2, 0);
			notificationViews.setOnClickPendingIntent(R.id.iv_set, pi2);
		}
		// The title is rewritten on every accepted call; the rest of the views are reused.
		notificationViews.setTextViewText(R.id.tv_title,
				"米有氧" + StepCounter2.getInstance().getRecord().getQuarterStepCount() + "步");
		
		// The legacy Notification is built once and is posted only below Jelly Bean.
		if(notification == null) {
			try{
				notification = new Notification(R.drawable.notify_small, "米有氧开启", System.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				notification.icon = R.drawable.notify_small;
				PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
						null, 0);
				notification.deleteIntent = pendingIntent;
			} catch(Exception e) {
				DebugLog.logError(e.getMessage());
			}
		}
		notification.contentView = notificationViews;
		NotificationCompat.Builder builder;
		// From Android N the custom view goes through setCustomContentView; earlier versions use
		// setContent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.notify_small)
			.setCustomContentView(notificationViews)
			.setContentTitle("米有氧开启");
		} else {
			builder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.notify_small)
			.setContent(notificationViews)
			.setContentTitle("米有氧开启");
		}
		// Every call posts under id 1235, replacing the same notification. When notifications are
		// disabled, stopForeground(true) removes it and the service leaves the foreground.
		if (StepSettings.isNotificationEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				service.startForeground(1235, builder.build());
			} else {
				service.startForeground(1235, notification);
			}
		} else {
			service.stopForeground(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		updateNotification(this);

		// setService runs before the sensors are registered, so the first events can refresh the
		// notification. Events that arrive before addListener find no listeners; the counter path
		// then ignores them.
		stepCounter = new StepCounter();
		stepCounter.setService(StepService.this);
		this.sensorManager = ((SensorManager) getSystemService(SENSOR_SERVICE));

		registerSensors();

		this.stepManager = StepCounter2.getInstance();
		this.stepManager.start(this);

		this.stepCounter.addListener(this.stepManager);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Sensors go first so no event reaches the counter after StepCounter2 stops; the restart
		// alarm is then set.
		unregisterSensors();
		stepManager.stop();
		scheduleRestart(this);
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		updateNotification(this);
	}

	/**
	 * Carries no methods, so bound clients get only a handle to the service.
	 */
	public class StepBinder extends Binder {
		public StepBinder() {
		}
	}
}
