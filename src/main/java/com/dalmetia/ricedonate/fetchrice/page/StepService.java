/*
 * Background service that feeds sensor events to a StepListener and keeps an ongoing notification
 * showing the model's step count. onCreate posts the notification and creates the listener. It
 * then picks a hardware step counter for listed device models on API 21 and above, or the
 * accelerometer otherwise. Next it initialises RiceDataManager, hands it to the listener and
 * registers ScreenStateReceiver for screen on and off. onDestroy undoes these registrations,
 * releases the data manager and schedules a broadcast to RiceBootReceiver 16 seconds later.
 */
package com.dalmetia.ricedonate.fetchrice.page;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.dalmetia.ricedonate.fetchrice.data.RiceDataManager;
import com.dalmetia.ricedonate.fetchrice.data.StepListener;

public class StepService extends Service {
	SensorManager sensorManager;
	private Sensor stepSensor;
	private RiceDataManager dataManager;
	/**
	 * Regex patterns matched against Build.MODEL; only models that match may use the hardware step
	 * counter.
	 */
	private static final String[] stepCounterModels = {"OPPO R9.*", "MX5.*", "HUAWEI NXT.*", "M576.*", "M462.*", "M570.*"};
	
	final void registerStepSensor() {
		// Reset so that each call selects the sensor from scratch.
		stepSensor = null;
		
		String model = android.os.Build.MODEL;
		boolean hasStepCounter = false;
		for (int i = 0; i < stepCounterModels.length; ++i) {
			// String.matches requires the whole model string to match, so the trailing .* turns
			// each pattern into a prefix test.
			if (model.matches(stepCounterModels[i])) {
				hasStepCounter = true;
				break;
			}
		}
		
		if (hasStepCounter) {
			// Requires API 21 or later. getDefaultSensor can still return null when the device
			// lacks the sensor, which falls through to the accelerometer below.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			}
		}

		if (stepSensor != null) {
			// StepListener is switched to step-counter mode only when that sensor was actually
			// found.
			StepListener.enableStepCounter();
		} else {
			stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		
		// The same listener receives events from either sensor type, at the normal delay rate.
		sensorManager.registerListener(stepListener,
                stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	final void unregisterStepSensor() {
		sensorManager.unregisterListener(stepListener);
	}
	
	/**
	 * These are static, so the views and the legacy notification are built once per process and
	 * then reused by every call and every service instance.
	 */
	private static RemoteViews notificationViews = null;
	private static final String[] miModels = {"MI.*", "mi.*", "HM.*", "hm.*"};
	private static Notification notification = null;
    /**
     * Builds the views on first use. On every call it writes the current step count into the
     * title, then promotes the service or drops its foreground state.
     */
    public final void showNotification(StepService servic) {
        if (notificationViews == null) {
            String model = android.os.Build.MODEL;
            boolean ismi = false;
            for (int i = 0; i < miModels.length; ++i) {
                if (model.matches(miModels[i])) {
                    ismi = true;
                    break;
                }
            }

            // The layout is chosen by matching Build.MODEL against the miModels patterns.
            if (ismi) {
                notificationViews = new RemoteViews(servic.getPackageName(), R.layout.custom_notification_mi);
            }
            else {
                notificationViews = new RemoteViews(servic.getPackageName(), R.layout.custom_notification);
            }
            notificationViews.setTextViewText(R.id.tv_content, "每一步为不止更好的自己");

            Intent intent = new Intent(servic, MoveEntryActivity.class);
            // Both PendingIntents use request code 0, but they target different activities, so
            // they stay distinct.
            PendingIntent pi = PendingIntent.getActivity(servic, 0, intent, 0);
            notificationViews.setOnClickPendingIntent(R.id.root, pi);

            Intent config = new Intent(servic, RiceMoveCountConfigActivity.class);
            PendingIntent c_pi = PendingIntent.getActivity(servic, 0, config, 0);
            notificationViews.setOnClickPendingIntent(R.id.iv_set, c_pi);
        }

        // The step count is read at call time, so each call refreshes the title.
        notificationViews.setTextViewText(R.id.tv_title, "米有氧" + RiceDataManager.getInstance().getMoveModel().getSteps() + "步");

        if (notification == null) {
            try {
                notification = new Notification(R.drawable.notify_small, "米有氧开启", System.currentTimeMillis());
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notification.icon = R.drawable.notify_small;

                Intent intent = new Intent(servic, MoveEntryActivity.class);
                PendingIntent pi = PendingIntent.getActivity(servic, 0, null, 0);
                notification.deleteIntent = pi;
            } catch (Exception ex) { ;}
        }
        notification.contentView = notificationViews;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notify_small)
                .setContent(notificationViews).setContentTitle("米有氧开启");

        // When foreground mode is enabled, the service is promoted under id 1235, using the compat
        // builder on API 16 and above and the legacy Notification below that. Otherwise
        // stopForeground(true) also removes the notification.
        if (ToastUtil.isForegroundEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {//4.1
                servic.startForeground(1235, builder.build());
            }
            else {
                servic.startForeground(1235, notification);
            }
        }
        else {
            servic.stopForeground(true);
        }
    }
    
	private StepListener stepListener;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients receive the StepBinder created with the service.
		return binder;
	}

	/**
	 * The receiver gets this service. It is registered for screen on and off in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
    private final IBinder binder = new StepBinder();
    
	@Override
	public void onCreate() {
		super.onCreate();

		this.showNotification(this);
		
		stepListener = new StepListener();
		stepListener.init(this);
        // sensorManager must be fetched before registerStepSensor uses it. The data manager is
        // initialised and given to the listener only afterwards.
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        registerStepSensor();
        dataManager = RiceDataManager.getInstance();
        dataManager.init(this);
        stepListener.setDataManager(dataManager);
        
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(screenReceiver, screenFilter);
	}

	@Override
	public void onDestroy() {
		// The sensor is unregistered before the data manager it feeds is released.
		unregisterStepSensor();
		dataManager.release();
		AlarmManager alm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(this, RiceBootReceiver.class);
		intent.setAction("dalmetia.intent.action.STEP_START");
		// The fixed request code 65537 with FLAG_UPDATE_CURRENT keeps a single pending broadcast,
		// so a later destroy replaces it rather than adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 65537, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Fires 16000 ms (16 seconds) after destruction, waking the device if it is asleep, and
		// sends STEP_START to RiceBootReceiver.
		alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 16000, pendingIntent);
        
		this.unregisterReceiver(screenReceiver);
	
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each start request refreshes the step count shown in the notification.
		this.showNotification(this);
	}
}
