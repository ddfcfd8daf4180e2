package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmetia.ricedonate.fetchrice.step.StepService;

/**
 * Starts the step service again when the STEP_START alarm (set by StepService.onDestroy and
 * PullAlarmScheduler) fires, or when the phone has booted.
 */
public class RiceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("dalmetia.intent.action.STEP_START".equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            context.startService(new Intent(context, StepService.class));
        }
    }
}
