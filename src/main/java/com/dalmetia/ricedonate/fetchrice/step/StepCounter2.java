/*
 * Keeps one process-wide step record for the signed-in account, adds steps to it and writes it
 * through MoveInfoStore. start loads the record and subscribes to EventBus. Each onTick then adds
 * one step and posts a StepReserved event through refresh. stop unsubscribes, saves and makes
 * later ticks do nothing. An account change event reruns start, which reloads the record when its
 * user id no longer matches the current account.
 */
package com.dalmetia.ricedonate.fetchrice.step;

import android.content.Context;
import android.os.Handler;

import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.fetchrice.controller.StepUploader;
import com.dalmetia.ricedonate.fetchrice.model.StepRecord;
import com.dalmetia.ricedonate.framework.account.AccountChangedEvent;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

import de.greenrobot.event.EventBus;

public class StepCounter2 implements StepListener {

    private int batchSize = 100;
    private StepRecord record;
    private boolean started = false;
    private ArrayList<Object> pending = new ArrayList<Object>();
    private StepUploader uploader;
    private boolean ready = false;
    private boolean syncing = false;
    private Context context;
    private long lastSaveMs;
    private long nextResetMs;

    private long lastCheckMs = 0;
    private static long checkIntervalMs = 10 * 60 * 1000;

    private StepCounter2() {
    }

    public static StepCounter2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {

        static final StepCounter2 INSTANCE = new StepCounter2();
    }

    private StepRecord loadRecord(Context context) {
        return MoveInfoStore.loadMoveInfo(context);
    }

    private int retryCount = 0;

    /**
     * Saves once the counter has reached 83, and that call resets it to 0 without adding its own
     * count; with one step per call, calls 1 to 83 bring it to 83 and call 84 saves.
     */
    private void accumulate(int count) {
        if (pendingSteps >= 83) {
            StepCounter2.getInstance().save();
            pendingSteps = 0;
        } else {
            pendingSteps += count;
        }
    }

    private int pendingSteps = 0;

    /**
     * Returns early when the record's version exceeds its quarter step count, while syncing, after
     * three retries or within ten minutes of lastCheckMs; otherwise retryCount goes back to 0 only
     * if the last goal time is today and lastCheckMs is not.
     */
    private void checkRetries() {
        long now = System.currentTimeMillis();
        if (StepCounter2.getInstance().getRecord().getVersion() > StepCounter2.getInstance().getRecord().getQuarterStepCount()) {
            return;
        }

        if (syncing) {
            return;
        }

        if (retryCount >= 3) {
            return;
        }

        if ((now - lastCheckMs) < checkIntervalMs) {
            return;
        }

        if (AppUtils.isToday(StepCounter2.getInstance().getRecord().getLastGoalConsTime())) {
            if (!AppUtils.isToday(lastCheckMs)) {

                retryCount = 0;
                return;
            }
        }

    }

    /**
     * Milliseconds are kept from the current time, so 14:30:12.345 gives 00:00:01.345 tomorrow;
     * Calendar.add carries over into the next month or year.
     */
    private long nextDayStartMs() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        return c.getTimeInMillis();
    }

    public void addSteps(int count) {
        if (count > 40000) {
            count = 40000;
        }
        accumulate(count);
        record.recordSteps(count);
        record.addTotalDistance(count);

        final long now = System.currentTimeMillis();

        // nextResetMs is 0 before start, so the first call then saves; after that, the first call
        // past each local midnight saves, and updating lastSaveMs keeps the five-minute check
        // below from saving again.
        if (now >= nextResetMs) {

            nextResetMs = nextDayStartMs();
            lastSaveMs = now;
            MoveInfoStore.saveMoveInfo(context, record);
        }

        if (now >= (lastSaveMs + 5 * 60 * 1000)) {
            lastSaveMs = now;
            MoveInfoStore.saveMoveInfo(context, record);
        }
    }

    public void start(Context context) {
        this.context = context;

        // Testing started first keeps record.userId from being read before any record is loaded.
        if (!started || !record.userId.equalsIgnoreCase(AccountManager.getInstance().getUidMd5())) {
            started = true;
            uploader = new StepUploader();
            record = loadRecord(context);
            nextResetMs = nextDayStartMs();
            // An account change comes here again while this subscriber is still registered.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    public void requestSync(Handler uihandler) {
        // record must already be loaded, since userId is read without a null check; a record
        // belonging to another account is not synced.
        if (!record.userId.equalsIgnoreCase(AccountManager.getInstance().getUidMd5())) {
            return;
        }

        if (uploader != null) {
            uploader.uploadSteps(0);
        } else if (uihandler != null) {
            uihandler.sendEmptyMessage(5);
        }
    }

    public StepRecord getRecord() {
        // Loads on first use, taking the application context when start has not set one.
        if (record == null) {
            record = loadRecord(context != null ? context : DonateApplication.getInstance());
        }
        return record;
    }

    /**
     * The name MoveEntryActivity uses for getRecord().
     */
    public StepRecord getStepData() {
        return getRecord();
    }

    public void stop() {
        EventBus.getDefault().unregister(this);

        MoveInfoStore.saveMoveInfo(context, record);
        started = false;
    }

    public void save()
    {
        MoveInfoStore.saveMoveInfo(context, record);
    }

    private long lastTickMs = 0;

    @Override
    public void onTick() {
        if (Math.abs(System.currentTimeMillis() - lastTickMs) > 300000) {
            lastTickMs = System.currentTimeMillis();

        }
        if (started) {
            try {
                if (false) {
                    throw (JSONException) null;
                }
                addSteps(1);
            } catch (JSONException e) {
                DebugLog.logError(e.getMessage());
                e.printStackTrace();
            }
            refresh();
        }
    }

    public void refresh() {

        checkRetries();

        EventBus.getDefault().post(new StepReserved());

    }

    public void onEventMainThread(AccountChangedEvent evt) {

        // A different account's uid hash makes start reload the record for the new account.
        start(DonateApplication.getInstance());
    }

}
