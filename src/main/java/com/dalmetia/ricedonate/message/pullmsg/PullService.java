/*
 * Fetches server notices in the background and turns them into status-bar notifications. onStart
 * reads the requested module and whether to notify, and startPull sends the request. The network
 * callback then posts a message to the handler, which either shows notifications or retries. The
 * handler, the retry counter and the remembered module are shared between these steps on the
 * thread that created the service. The notification id counter is static, so ids keep rising
 * across service instances in one process. Both onStart without a module (or with a null intent)
 * and onDestroy reschedule all pull alarms.
 */
package com.dalmetia.ricedonate.message.pullmsg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.entry.JumpTemporaryPage;
import com.dalmetia.ricedonate.fetchrice.model.NoticeRestrainHelper;
import com.dalmetia.ricedonate.fetchrice.ricechat2.ContactManager;
import com.dalmetia.ricedonate.fetchrice.riceknow.RiceKnowActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.message.entity.Notice;
import com.dalmetia.ricedonate.more.PushPreferences;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PullService extends Service {

    /**
     * First notification id. nextNotificationId starts here at 4096 and grows by one per posted
     * notification, so each notification and its PendingIntent request code differ and none
     * replaces another.
     */
    private static final int NOTIFY_FIXED_ID = 0x1000;
    private static int nextNotificationId = NOTIFY_FIXED_ID;

    /**
     * Set from the starting intent's notify extra. When false, a successful response is still
     * parsed but nothing is posted.
     */
    private boolean notifyRequested = false;

    /**
     * Retries made for the current pull; reset to 0 on each start with a module.
     */
    private int retryCount = 0;

    /**
     * Module of the last request, reused when retrying.
     */
    private int pendingModule = 0;

    /**
     * Returns null for an empty response, otherwise a list with one Notice per array element.
     * Fields map as title to content, forward_id to type, forward_module to status, type to read
     * and message_id to count, and time is the moment of parsing. A bad element stops parsing, but
     * the notices already added are kept and returned.
     */
    private List<Notice> parseMessages(String response) {
        List<Notice> notices = null;
        if (TextUtils.isEmpty(response)) {
            return notices;
        } else {
            notices = new ArrayList<Notice>();
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0, size = array.length(); i < size; i++) {
                    JSONObject obj = (JSONObject) array.get(i);
                    Notice n = new Notice();

                        n.content = obj.optString("title");
                        n.time = System.currentTimeMillis();
                        n.type = obj.optInt("forward_id");
                        n.status = obj.optInt("forward_module");
                        if (obj.has("type")) {
                            n.read = obj.getInt("type");
                        }
                        if (obj.has("message_id")) {
                            n.count = obj.optInt("message_id");
                        }
                    notices.add(n);
                }
            } catch (Exception e) {
                DebugLog.logError(e.getMessage());
            }

            return notices;
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the service, and network callbacks are handed back there. Message 3 carries
     * parsed notices; message 4 signals failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    if (notifyRequested) {
                        showNotifications((List<Notice>) msg.obj);
                    }
                    finishPull(0);
                    break;
                case 4:
                    // The post-increment allows three retries: counts 0, 1 and 2 pass and 3 does
                    // not. A pull is therefore tried at most four times before giving up until the
                    // next start.
                    if (retryCount++ < 3) {
                        startPull(pendingModule);
                    }
                    finishPull(-1);
                    break;
            }
        }
    };

    /**
     * Sends the request and reports back through the handler. A response with error 0 yields
     * message 3 with the parsed data.notice string. A transport failure, a nonzero error or any
     * exception while reading the response yields message 4.
     */
    private void sendRequest(int requestId, HashMap<String, String> params) {
        ApiClient.getInstance().request(requestId, params, new JsonResponseHandler() {
            @Override
            public void handleFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.handleFailure(statusCode, headers, error, response);
                DebugLog.logError(" ------ Pull error:");
                if (handler != null) {
                    handler.obtainMessage(4).sendToTarget();
                }
            }

            @Override
            public void handleSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.handleSuccess(statusCode, headers, response);
                DebugLog.logDebug(" ------Pull response:" + response.toString());
                try {
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        if (handler != null) {
                            // optString gives an empty string when notice is absent, which
                            // parseMessages turns into null, so the handler then receives a null
                            // list.
                            String notice = data.optString("notice");
                            Message message = handler.obtainMessage(3);
                            message.obj = parseMessages(notice);
                            message.sendToTarget();
                        }
                    } else if (handler != null) {
                        handler.obtainMessage(4).sendToTarget();
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.obtainMessage(4).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * Adds the chat notice when it is due, then posts up to the first two notices. Each notice's
     * target action is chosen by its forward module, and notices whose push preference is off are
     * skipped.
     */
    private void showNotifications(List<Notice> notices) {

        // On a Saturday not yet noticed this week, pending chat contacts are added as a
        // synthetic notice with forward module 1030 and placeholder ids 99999. This creates the
        // list when the server returned none.
        if(ContactManager.isSaturday() && !ContactManager.isNoticeThisWeek(this)) {
            int c = ContactManager.countNotCalled();
            if (c != 0 && PushPreferences.isPushChat()) {
                Notice chat = new Notice();
                chat.content = String.format(getString(R.string.chat_push_msg), c);
                chat.time = System.currentTimeMillis();
                chat.type = 99999;
                chat.count = 99999;
                chat.status = 1030;
                if (notices == null) {
                    notices = new ArrayList<Notice>();
                }
                // Index min(size, 1) places the chat notice first in an empty list and second
                // otherwise. With three server notices, for example, it becomes the second and is
                // shown, and the second server notice drops out of the two that are shown.
                notices.add(Math.min(notices.size(), 1), chat);
                ContactManager.recordNoticeTime(this);
            }
        }

        if (notices != null) {

            // One Intent is reused for every notice; its action, flags and the message_id and
            // forward_module extras are set again on each pass.
            Intent intent = new Intent();
            int maxNotify = 134217727;
            int posted = 0;
            // at most two notifications per pull
            for (int i = 0, size = notices.size(); i < size && i < 2 && posted < maxNotify; i++) {
                Notice n = notices.get(i);
                String notifyAction = "";
                // A status not listed here leaves the action empty, and the notice is still
                // posted.
                switch (n.status) {
                    case 22:
                    case 24:
                        notifyAction = "dalmetia.intent.action.MSG_INNER_NORMAL_ACTION";
                        if (!PushPreferences.isPushInner()) {
                            continue;
                        }
                        break;
                    case 25:
                        notifyAction = "dalmetia.intent.action.MSG_RICE_KNOW";
                        intent.putExtra("intent_jump_type_key", RiceKnowActivity.JumpType.NOTICE_INVOKE.ordinal());
                        if (PushPreferences.isPushKnown()) {
                            // With rice-know pushes on, the helper call is made and the notice
                            // goes on to be posted.
                            NoticeRestrainHelper.showNoticeIfAllowed();
                            DebugLog.logError("rickknow notice count add");
                        } else {
                            DebugLog.logError("rickknow notice skip");
                            // The inner check repeats the outer condition and is always false
                            // here. The notice is skipped whenever rice-know pushes are disabled.
                            if (NoticeRestrainHelper.getNoticeCount() < 3) {
                                if (n.read == 0) {
                                    continue;
                                }
                                if (NoticeRestrainHelper.getNoticeCount() >= 3) {
                                    continue;
                                }
                            }
                            continue;
                        }
                        break;
                    case 20:
                    case 21:
                        notifyAction = "dalmetia.intent.action.PROGAM_PROGRESS_ACTION";
                        if (!PushPreferences.isPushInner()) {
                            continue;
                        }
                        // Program progress notices carry the message id and the program dynamic id
                        // for the target page.
                        intent.putExtra("intent_jump_type_key", 0);
                        intent.putExtra("intent_jump_message_id", n.count);
                        intent.putExtra(JumpTemporaryPage.EXTRA_PROGRAM_DYNAMIC_ID, n.type);
                        break;
                    case 1030:
                        notifyAction = "dalmetia.intent.action.MSG_RICE_CHAT";
                        break;
                    case 1031:
                        notifyAction = "dalmetia.intent.action.MSG_RICE_CARD";
                        break;
                    case 1032:
                        notifyAction = "dalmetia.intent.action.MSG_BACK_SHORT";
                        break;
                    case 1033:
                        notifyAction = "dalmetia.intent.action.MSG_BACK_LONG";
                        break;
                }

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle("米公益");
                mBuilder.setTicker("米公益推送");
                mBuilder.setAutoCancel(true);
                mBuilder.setContentText(n.content);


                intent.setAction(notifyAction);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("message_id", n.type);
                intent.putExtra("forward_module", n.status);

                // Using the ever-growing id as request code keeps each PendingIntent separate.
                // FLAG_UPDATE_CURRENT therefore does not overwrite the extras of an earlier
                // notification still in the bar.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, nextNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(pendingIntent);
                Notification notification = mBuilder.build();
                notification.icon = R.drawable.notify_small;

                ((NotificationManager) getSystemService("notification")).notify(nextNotificationId++, notification);
                posted++;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-arms all pull alarms whenever the service is destroyed.
        PullAlarmScheduler.scheduleAllPulls(this);
    }

    /**
     * Without a network connection the pull ends at once, with no retry, and module 0 does
     * nothing. Otherwise the module is kept for retries and the request is built with the
     * signed-in user's uid.
     */
    private void startPull(int module) {

        if (!AppUtils.isNetworkConnected(this)) {
            finishPull(-1);
            return;
        }

        if (module == 0) {
            return;
        }

        pendingModule = module;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        // only the rice-know module sends a request
        if (module == 1) {
            // Request 907 asks for the daily rice-know notices only when the tracker says some are
            // pending today, and unread counts are refreshed alongside it.
            if (KnowSeenTracker.getInstance().isKnowPendingToday()) {
                params.put("require_type", "ricedaily");
                sendRequest(907, params);
                UnreadManager.getInstance().fetchUnreadCounts();
            }
        }
    }

    private void finishPull(int result) {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) {
            notifyRequested = false;
            PullAlarmScheduler.scheduleAllPulls(this);
        } else {
            notifyRequested = intent.getBooleanExtra("notify", false);
            int notifyModule = intent.getIntExtra("notify_module", 0);
            if (notifyModule == 0) {
                PullAlarmScheduler.scheduleAllPulls(this);
            } else {
                retryCount = 0;
                startPull(notifyModule);
            }
        }
    }



}
