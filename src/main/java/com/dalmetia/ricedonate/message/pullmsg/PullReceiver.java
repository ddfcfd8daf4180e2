/*
 * Handles the app's alarm and trigger broadcasts by action string. Each branch checks the matching
 * push preference or stored timestamps, then does one of three things: posts a local notification
 * itself, starts PullService with a module number so it fetches notices from the server, or
 * refreshes unread counts. Most branches re-arm their own alarm through PullAlarmScheduler, so a
 * pull keeps recurring only while its branch reaches that call. The notification helpers share one
 * pattern: a builder with a fixed title and ticker, an activity PendingIntent for a custom action,
 * and a resource id used as both request code and notification id.
 */
package com.dalmetia.ricedonate.message.pullmsg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.fetchrice.model.StepRecord;
import com.dalmetia.ricedonate.fetchrice.ricechat2.ContactManager;
import com.dalmetia.ricedonate.fetchrice.step.MoveInfoStore;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.more.PushPreferences;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.util.Random;

public class PullReceiver extends BroadcastReceiver {

    /**
     * Returns one of five fixed reminder texts. The generator is seeded with the current
     * millisecond time, and nextInt(5) yields an index from 0 to 4, matching the array length.
     * Adding or removing texts means changing the bound in both calls, or some texts are never
     * picked.
     */
    private String randomMessage() {
        String[] ss = {"早安！快来打卡，遇见更好的自己！","有一句「早上好」我已经三天都没机会跟你说了，快来打卡吧！",
                "快去「米早起」打卡告诉我你醒了，不然我才不会让你知道我想你了~","不止更好的自己，从米早起打卡开始~",
                "早起的鸟不一定有虫吃，忘记打卡的你肯定没米拿"};
        Random r = new Random(System.currentTimeMillis());
        // the first draw is discarded
        r.nextInt(5);
        return ss[r.nextInt(5)];

    }

    /**
     * Posts the check-in reminder. The notify_small resource id serves as both PendingIntent
     * request code and notification id. showCardNotificationAlt and showBackLongNotification use
     * the same id, so any of the three replaces one of the others that is still showing.
     */
    private void showCardNotification(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("米公益");
        mBuilder.setTicker("米公益推送");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(randomMessage());

        Intent intent = new Intent("dalmetia.intent.action.MSG_RICE_CARD");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT with a fixed request code and action reuses one PendingIntent and
        // refreshes its extras, instead of creating a new one on each call.
        PendingIntent resultPendingIntent =PendingIntent.getActivity(context, R.drawable.notify_small, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        notification.icon = R.drawable.notify_small;

        ((NotificationManager)context.getSystemService("notification")).notify(R.drawable.notify_small, notification);

    }

    /**
     * Posts the chat reminder, with count inserted into the chat_push_msg format string, so 3
     * pending contacts gives that text with 3. It uses notify_chat as its id, so it sits beside
     * the card notification rather than replacing it.
     */
    private void showChatNotification(Context context,int count) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("米公益");
        mBuilder.setTicker("米公益推送");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(String.format(context.getString(R.string.chat_push_msg), count));

        Intent intent = new Intent("dalmetia.intent.action.MSG_RICE_CHAT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent =PendingIntent.getActivity(context, R.drawable.notify_chat, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        notification.icon = R.drawable.notify_small;
        ((NotificationManager)context.getSystemService("notification")).notify(R.drawable.notify_chat, notification);

    }

    /**
     * Same notification and id as showCardNotification, but the intent also carries
     * FLAG_INCLUDE_STOPPED_PACKAGES. The BACK_SHORT branch shows it once four or more days have
     * passed.
     */
    private void showCardNotificationAlt(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("米公益");
        mBuilder.setTicker("米公益推送");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(randomMessage());


        Intent intent = new Intent("dalmetia.intent.action.MSG_RICE_CARD");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        PendingIntent resultPendingIntent =PendingIntent.getActivity(context, R.drawable.notify_small, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        notification.icon = R.drawable.notify_small;

        ((NotificationManager)context.getSystemService("notification")).notify(R.drawable.notify_small, notification);

    }

    /**
     * Posts the exercise reminder under its own notify_move id. Its intent adds
     * FLAG_ACTIVITY_RESET_TASK_IF_NEEDED to the usual new-task and clear-top flags.
     */
    private void showMoveNotification(Context context, int steps) {

        int percent = StepCounter2.getInstance().getRecord().getQuarterStepCount()*100/StepCounter2.getInstance().getRecord().getVersion();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("米公益");
        mBuilder.setTicker("米公益推送");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText("记得进来米有氧领取大米");

        Intent intent = new Intent("dalmetia.intent.action.MSG_RICE_MOVE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent resultPendingIntent =PendingIntent.getActivity(context, R.drawable.notify_move, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        notification.icon = R.drawable.notify_small;

        ((NotificationManager)context.getSystemService("notification")).notify(R.drawable.notify_move, notification);

    }

    /**
     * Posts the long-absence notification with fixed text. It shares the notify_small id with the
     * card notifications, so it replaces any of them still shown.
     */
    private void showBackLongNotification(Context context) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("米公益");
        mBuilder.setTicker("米公益推送");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText("好久不见，我们给你送了520粒大米。");


        Intent intent = new Intent("dalmetia.intent.action.MSG_BACK_LONG");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent =PendingIntent.getActivity(context, R.drawable.notify_small, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        notification.icon = R.drawable.notify_small;

        ((NotificationManager)context.getSystemService("notification")).notify(R.drawable.notify_small, notification);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast without an action is ignored. Every other branch matches one exact action
        // string, and unknown actions fall through without doing anything.
        String action = intent.getAction();
        if (action == null) {
            return;
        } else if (action.equals("dalmetia.intent.action.PULL_INNER")) {
            DebugLog.logError("-------------- Inner");
            // The service is started with notify true and module 2, and the inner alarm is
            // re-armed only while inner pushes are enabled. Turning the preference off therefore
            // stops this alarm at its next firing.
            if (PushPreferences.isPushInner()) {
                Intent s = new Intent(context, PullService.class);
                s.putExtra("notify", true);
                s.putExtra("notify_module", 2);
                context.startService(s);
                PullAlarmScheduler.scheduleInnerPull(context);
            }
        } else if (action.equals("dalmetia.intent.action.PULL_CHAT")) {
            DebugLog.logError("-------------- Chat");
            // Chat reminders are gated to Saturday, once a week. This returns before rescheduling,
            // so on other days the chat alarm is not re-armed here.
            if (!ContactManager.isSaturday()||ContactManager.isNoticeThisWeek(context)) {
                return;
            }
            // A notification is posted and the week marked as noticed only when some contacts are
            // pending. The alarm is re-armed in either case while chat pushes are on.
            if (PushPreferences.isPushChat()) {
                int c = ContactManager.countNotCalled();
                if (c > 0) {
                    showChatNotification(context, c);
                    ContactManager.recordNoticeTime(context);
                }
                PullAlarmScheduler.scheduleChatPull(context);
            }
        } else if (action.equals("dalmetia.intent.action.PULL_MOVE")) {
            DebugLog.logError("-------------- Move");
            StepRecord record = StepCounter2.getInstance().getRecord();
            int steps = 0;
            if(record == null) {
                // The fallback record is used for both steps and the total distance below.
                record = MoveInfoStore.loadMoveInfo(context);
            }
            steps = record.getQuarterStepCount();

            // The move alarm is re-armed before any check, so it keeps recurring whatever the
            // preference or distance.
            PullAlarmScheduler.scheduleMovePull(context);

            int total= record.getTotalDistance();

            // Notifies only when move pushes are on, the total distance exceeds 2000 and the
            // stored rice-fetch time is not today. For example, a total of 2500 with a fetch
            // recorded yesterday posts the reminder; the same total with a fetch today does not.
            if(PushPreferences.isPushMove() && total>2000 && !AppUtils.isToday(PrefsUtil.getLong3("rice_move","fetch_rice_time"))) {
                showMoveNotification(context, steps);
            }
        } else if (action.equals("dalmetia.intent.action.PULL_KNOWN")) {
            DebugLog.logError("-------------- Known");
            if (PushPreferences.isPushKnown()) {
                // PullService is asked for rice-know notices (module 1) only when the tracker
                // reports them pending today. The alarm is re-armed whenever the preference is on.
                if(KnowSeenTracker.getInstance().isKnowPendingToday()) {
                    Intent s = new Intent(context, PullService.class);
                    s.putExtra("notify", true);
                    s.putExtra("notify_module", 1);
                    context.startService(s);
                }
                PullAlarmScheduler.scheduleKnownPull(context);
            }
        } else if (action.equals("dalmetia.intent.action.PULL_CARD")) {
            DebugLog.logError("-------------- Card");
            // Re-armed first, so the card alarm recurs whatever the check below decides.
            PullAlarmScheduler.scheduleCardPull(context);

            // A missing last check-in time defaults to 0. The second argument passed below is
            // exactly 24 hours (86,400,000 ms) before now, and AppUtils.isInSecondDay decides from
            // the two times whether the reminder is due.
            long lastCardTime = PrefsUtil.getLong2("rice_card","last_card_time",0l);

            if(AppUtils.isInSecondDay(lastCardTime, System.currentTimeMillis() - 86400000L)){
                showCardNotification(context);
            }

        } else if (action.equals("dalmetia.intent.action.PULL_START")) {
            DebugLog.logError("-------------- PULL Start");
            // Starts PullService with notify false and no module, which in the service only
            // reschedules all pulls. The receiver also reschedules them directly.
            Intent s = new Intent(context, PullService.class);
            s.putExtra("notify", false);
            context.startService(s);
            PullAlarmScheduler.scheduleAllPulls(context);
        } else if(action.equals("dalmetia.intent.action.RED_DOT")) {
            DebugLog.logError("-------------- Red Dot");
            UnreadManager.getInstance().fetchUnreadCounts();
        } else if(action.equals("dalmetia.intent.action.BACK_SHORT")) {
            // daysBetween counts from the stored time (default 0) to now. Below 4 days the alarm
            // is re-armed to check again, so a time stored 2 days ago gives 2 and re-arms. At 4 or
            // more the reminder is shown, the stored time is reset to 0, and this branch does not
            // re-arm the alarm.
            long last = PrefsUtil.getLong2("wake_up_silence","back_short_time",0l);
            int backDays= AppUtils.daysBetween(last, System.currentTimeMillis());

            if(backDays<4) {
                PullAlarmScheduler.scheduleBackShortPull(context);
            } else {
                showCardNotificationAlt(context);
                PrefsUtil.putLong2("wake_up_silence","back_short_time",0l);
            }


        } else if(action.equals("dalmetia.intent.action.BACK_LONG")) {
            // Same pattern with an 11-day threshold. At 10 days the alarm is re-armed; at 11 or
            // more the long-absence notification is posted and the stored time is reset to 0,
            // without re-arming.
            long last = PrefsUtil.getLong2("wake_up_silence","back_long_time",0l);
            int backDays= AppUtils.daysBetween(last,System.currentTimeMillis());

            if(backDays< 11) {
                PullAlarmScheduler.scheduleBackLongPull(context);
            } else {
                showBackLongNotification(context);
                PrefsUtil.putLong2("wake_up_silence","back_long_time",0l);
            }


        }
    }

}
