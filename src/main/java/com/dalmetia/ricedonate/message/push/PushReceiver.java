/*
 * Receives events from the Tencent XG push service. Registration and unregistration update the
 * stored push token, and each text message is parsed as a JSON array of push messages. Each parsed
 * message is dispatched on its module number, and the action depends on the module and on which
 * app screens are showing. It may set flags in the rice_donate preferences, post pull events on
 * the EventBus so message lists reload, or post a system notification that opens an activity by
 * intent action. The static notificationId is shared across calls and switches between two values
 * after every notification.
 */
package com.dalmetia.ricedonate.message.push;

import de.greenrobot.event.EventBus;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.common.DateUtils;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.im.chat.ChatSession;
import com.dalmetia.ricedonate.message.data.PushMessage;
import com.dalmetia.ricedonate.message.pullmsg.PullEventMessages;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.message.pullmsg.PullPersonalMessages;
import com.dalmetia.ricedonate.message.pullmsg.PullRecentMessages;
import com.dalmetia.ricedonate.sync.DataRefresher;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushReceiver extends XGPushBaseReceiver {

    /**
     * Id for the next notification, also used as the PendingIntent request code. It starts at the
     * primary value, and onTextMessage toggles it between the two ids below after each notify.
     */
    private static int notificationId = 117440768;

    /**
     * The two ids that notifications alternate between. A chat notification resets to the primary
     * id and an event notification to the alternate id before posting.
     */
    private static int primaryNotificationId = 117440768;
    private static int alternateNotificationId = 117440769;

    /**
     * Turns the push payload, a JSON array of objects, into PushMessage objects. It keeps only
     * entries with no uid_md5 or with a uid_md5 matching the current account, compared
     * case-insensitively. Returns null for a null or empty string. If parsing throws part way, for
     * example when an entry has no "msg" object, the error text is shown as a toast and the
     * messages gathered so far are returned.
     */
    private static List<PushMessage> parseMessages(String str) {
        List<PushMessage> list = new ArrayList<PushMessage>();
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        try {
            JSONArray array = new JSONArray(str);
            int idx = 0;
            while (idx < array.length()) {
                JSONObject json = array.getJSONObject(idx);
                if (json != null) {
                    String uidmd5 = json.optString("uid_md5");
                    // messages addressed to another account are skipped
                    if (TextUtils.isEmpty(uidmd5)
                            || AccountManager.getInstance().getUidMd5().equalsIgnoreCase(uidmd5)) {
                        PushMessage pushMessage = new PushMessage();

                        // optInt gives 0 when module is absent, which reaches the default case in
                        // onTextMessage, so such a message is ignored.
                        pushMessage.module = json.optInt("module");

                        JSONObject msgJson = json.getJSONObject("msg");
                        if (msgJson != null) {
                            pushMessage.title = msgJson.optString("title");
                            pushMessage.messageContentId = msgJson.optString("message_content_id");
                            long nowInMs = System.currentTimeMillis();
                            int status = msgJson.optInt("status");
                            int type = msgJson.optInt("type", 0);
                            // The payload time is in seconds and is stored in milliseconds, so 60
                            // becomes 60000; a missing time gives 0.
                            pushMessage.time = msgJson.optLong("time") * 1000;
                        }

                        // The message is added even if title or id are absent; optString then
                        // yields an empty string.
                        list.add(pushMessage);
                    }
                }
                idx++;
            }
        } catch (Exception e) {
            ToastUtil.showMessage(e.getMessage());
        }
        return list;
    }

    /**
     * Counts the app as foreground when the top activity of the first task from getRunningTasks
     * belongs to package com.dalmetia.ricedonate. An empty task list counts as background.
     */
    private static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(100);
        if (tasksInfo.isEmpty()) {
            return false;
        }
        return tasksInfo.get(0).topActivity.getPackageName().equals("com.dalmetia.ricedonate");
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult result) {
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult result) {
    }

    /**
     * Acts only on success, meaning errorCode 0 and a non-empty token. It stores the token through
     * ToastHelper and uploads it only when it differs from the last uploaded one, so
     * re-registering with the same token sends no upload.
     */
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
        if (result != null) {
            String token = result.getToken();
            if (!TextUtils.isEmpty(token) && errorCode == 0) {
                ToastHelper.setPushToken(token);
                if (!token.equals(ToastHelper.getUploadedPushToken())) {
                    PushTokenUploader.upload(token);
                }
            }
        }
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage textMessage) {
        // Calls with no context, no message or empty content do nothing.
        if (context != null && textMessage != null) {
            String content = textMessage.getContent();
            if (content != null && content.length() != 0 && !TextUtils.isEmpty(content)) {
                List<PushMessage> messages = parseMessages(content);
                if (messages.size() > 0 && messages != null) {
                    // One preferences file and one Intent serve every message in the payload, so
                    // extras put for an earlier message stay on the intent for later ones unless
                    // overwritten.
                    SharedPreferences msgPreference = DonateApplication.getInstance().getSharedPreferences("rice_donate", Context.MODE_PRIVATE);
                    Intent intent = new Intent();
                    intent.putExtra("is_push", true);
                    for (int i = 0, n = messages.size(); i < n; i++) {
                        PushMessage msg = messages.get(i);
                        // Set on each path that breaks out of the switch; paths that continue skip
                        // the notification for this message.
                        String activityAction = null;
                        // cases that break show a notification, the others only refresh state
                        switch (msg.module) {
                            case 20:
                            case 21:
                            case 28:
                                // Project modules notify only when the app is in background, the
                                // message center is not showing and project pushes are enabled.
                                // Otherwise the message is skipped without setting flags or
                                // posting pull events.
                                if (!isAppForeground(context)
                                        && !ChatSession.isMessageCenterShowing()
                                        && ToastHelper.isProjectPushEnabled()) {
                                    // Marks recent messages as pending, asks subscribers to pull
                                    // them, and targets page tag 0 in the opened activity.
                                    msgPreference.edit().putInt("recent", 1).commit();
                                    activityAction = "dalmetia.intent.action.PRIVATE_PROJ";
                                    EventBus.getDefault().post(new PullMessageEvent());
                                    EventBus.getDefault().post(new PullRecentMessages());
                                    intent.putExtra("jump_page_tag", 0);
                                    break;
                                }
                                continue;
                            case 25:
                                // Notifies only for a message timestamped today, and only if
                                // ToastHelper reports the push due or its counter has reached 3.
                                // For example, a count of 3 notifies and then resets the counter.
                                if (DateUtils.isToday(msg.time)
                                        && (ToastHelper.isRiceKnowPushDue() || ToastHelper.getRiceKnowPushCount() >= 3)) {
                                    ToastHelper.resetRiceKnowPushCount();
                                    activityAction = "dalmetia.intent.action.MSG_RICE_KNOW";
                                    break;
                                }
                                continue;
                            case 26:
                                // In foreground nothing happens. In background with a chat, chat
                                // list or message center showing, only the chat list case
                                // refreshes personal messages and no notification appears. With
                                // none of them showing, data is refreshed and a notification
                                // follows.
                                if (!isAppForeground(context)) {
                                    if (ChatSession.isChatShowing() || ChatSession.isChatListShowing() || ChatSession.isMessageCenterShowing()) {
                                        if (ChatSession.isChatListShowing()) {
                                            msgPreference.edit().putInt("personal", 1).commit();
                                            EventBus.getDefault().post(new PullMessageEvent());
                                            EventBus.getDefault().post(new PullPersonalMessages());
                                        }
                                    } else {
                                        msgPreference.edit().putInt("personal", 1).commit();
                                        activityAction = "dalmetia.intent.action.PRIVATE_CHAT";
                                        EventBus.getDefault().post(new PullMessageEvent());
                                        EventBus.getDefault().post(new PullPersonalMessages());
                                        intent.putExtra("jump_page_tag", 1);

                                        DataRefresher.refresh();
                                        SharedPreferences sp = DonateApplication.getInstance().getSharedPreferences("rice_donate", Context.MODE_PRIVATE);
                                        // The unread chat counter is read, incremented and written
                                        // back, so a stored 2 becomes 3 and the content text
                                        // reports 3 messages.
                                        int num = sp.getInt("unread_push_chat_cnt", 0) + 1;
                                        sp.edit().putInt("unread_push_chat_cnt", num).commit();
                                        msg.title = "你有" + num + "条信息";
                                        // Chat notifications post under the primary id, so a newer
                                        // chat notification replaces the older one and shows the
                                        // updated count.
                                        notificationId = primaryNotificationId;
                                        break;
                                    }
                                }
                                continue;
                            case 27:
                                // Event messages set the event flag and request a pull of event
                                // messages even when no notification follows.
                                msgPreference.edit().putInt("event", 1).commit();
                                EventBus.getDefault().post(new PullMessageEvent());
                                EventBus.getDefault().post(new PullEventMessages());
                                // Notifies only when neither the event list nor the message center
                                // is showing. The unread event counter grows the same way as the
                                // chat counter, and the text reports the count of new comments.
                                if (!ChatSession.isEventListShowing() && !ChatSession.isMessageCenterShowing()) {
                                    activityAction = "dalmetia.intent.action.PRIVATE_EVENT";
                                    intent.putExtra("jump_page_tag", 2);

                                    DataRefresher.refresh();
                                    SharedPreferences sp = DonateApplication.getInstance().getSharedPreferences("rice_donate", Context.MODE_PRIVATE);
                                    int num = sp.getInt("unread_push_event_cnt", 0) + 1;
                                    sp.edit().putInt("unread_push_event_cnt", num).commit();
                                    msg.title = "你有" + num + "条新的评论";
                                    // Event notifications use the alternate id, so they replace
                                    // each other but not a chat notification.
                                    notificationId = alternateNotificationId;
                                    break;
                                }
                                continue;
                            // Modules 92, 93, 94 and 96 only set their preference flag and post
                            // pull events; none of them shows a notification.
                            case 92:
                                msgPreference.edit().putInt("personal", 1).commit();
                                EventBus.getDefault().post(new PullMessageEvent());
                                EventBus.getDefault().post(new PullPersonalMessages());
                                continue;
                            case 93:
                                msgPreference.edit().putInt("recent", 1).commit();
                                EventBus.getDefault().post(new PullMessageEvent());
                                EventBus.getDefault().post(new PullRecentMessages());
                                continue;
                            case 94:
                                msgPreference.edit().putInt("event", 1).commit();
                                EventBus.getDefault().post(new PullMessageEvent());
                                EventBus.getDefault().post(new PullEventMessages());
                                continue;
                            case 96:
                                msgPreference.edit().putInt("friend", 1).commit();
                                EventBus.getDefault().post(new PullMessageEvent());
                                continue;
                            default:
                                continue;
                        }

                        // Every notification shares the same title and ticker, shows the message
                        // title as its text and dismisses itself when tapped.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon).setContentTitle("爱心助手");
                        builder.setTicker("爱心助手推送");
                        builder.setAutoCancel(true);
                        builder.setContentText(msg.title);
                        if (!TextUtils.isEmpty(activityAction)) {
                            intent.setAction(activityAction);
                            // NEW_TASK lets the activity start from a non-activity context, and
                            // CLEAR_TOP removes activities above an existing instance of the
                            // target.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("push_msg_module", msg.module);
                            intent.putExtra("push_msg_id", msg.messageContentId);
                            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending
                            // intent with the same request code and action, so an older
                            // notification with that id opens the newest message.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pendingIntent);
                        }
                        Notification notification = builder.build();
                        // The icon field is set after build, replacing the small icon given to the
                        // builder.
                        notification.icon = R.drawable.notify_small;
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationId, notification);
                        // alternate ids so that consecutive notifications do not replace each other
                        if (notificationId == alternateNotificationId) {
                            notificationId = primaryNotificationId;
                        } else {
                            notificationId = alternateNotificationId;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        // The stored token is cleared only when unregistration succeeded; on an error it is kept.
        if (errorCode == 0) {
            ToastHelper.setPushToken("");
        }
    }
}
