package com.dalmetia.ricedonate.message.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.fetchrice.model.NoticeRestrainHelper;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.im.chat.ChatFlags;
import com.dalmetia.ricedonate.message.entity.PushMessage;
import com.dalmetia.ricedonate.message.pullmsg.PullMessage;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageVariantB;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageVariantC;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageVariantD;
import com.dalmetia.ricedonate.more.PushPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushManager {

    private static String msgIdsJson;
    private static String pushIdType0 = "";
    private static String pushIdType3 = "";
    private static String currentUid = "";
    private static List<String> msgIds = new ArrayList<String>();

    private static boolean hasPushIdType0;
    private static boolean hasPushIdType3;

    private static String pushInfo = "";

    private static String showTitle = "爱心助手";
    private static String showContent = "爱心助手";

    private static int notifyId = 0x07000100;
    public static int notifyIdBase = 0x07000100;
    public static int notifyIdNormal = 0x07000101;
    public static int notifyIdPrivate = 0x07000102;
    public static int notifyIdBanner = 0x07000103;

    /**
     * 将Map数据转化为json，有空值时返回空串
     */
    private static String mapToJson(Map<String, String> map) {

        JSONObject object = new JSONObject();

        try {
            Iterator entries = map.entrySet().iterator();
            Map.Entry entry;
            while (entries.hasNext()) {
                entry = (Map.Entry) entries.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                object.put(key, value);
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }

        return "" + object;
    }

    /*
    * 处理服务器push消息
    * */
    static void onPushReceived(Context context, String data){

        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            List<PushMessage> listMsg = new ArrayList<PushMessage>();
            long tmpMsgId = -1;

            JSONArray jsonMsg = new JSONArray(data);
            if (jsonMsg != null) {
                for (int i = 0;i < jsonMsg.length(); i++) {
                    JSONObject jsonObj = jsonMsg.getJSONObject(i);
                    if (jsonObj != null) {

                        String uidMd5 = jsonObj.optString("uid_md5");
                        // An empty uid_md5 means the item is not bound to a user and is shown to
                        // whoever is logged in.
                        if (!TextUtils.isEmpty(uidMd5) && !AccountManager.getInstance().getUidMd5().equalsIgnoreCase(uidMd5)) {
                            continue;// uid_md5不是当前登录用户的,不展示
                        }
                        PushMessage msg = new PushMessage();
                        msg.title = jsonObj.optString("title");
                        msg.body = jsonObj.optString("body");
                        msg.module = jsonObj.optInt("module");
                        if (jsonObj.optLong("msg_id") != 0) {
                            tmpMsgId = jsonObj.optLong("msg_id");
                        }
                        // getJSONObject throws when "msg" is missing. That aborts the whole batch
                        // through the outer catch, so no message in it is shown or recorded.
                        JSONObject jsonBody = jsonObj.getJSONObject("msg");
                        if (jsonBody != null) {
                            msg.id = jsonBody.optInt("id");
                            msg.title = jsonBody.optString("title");
                            msg.body = jsonBody.optString("body");
                            msg.url = jsonBody.optString("url");
                            msg.messageContentId = jsonBody.optString("message_content_id");
                            msg.receiveTime = System.currentTimeMillis();

                            msg.status = jsonBody.optInt("status");
                            msg.type = jsonBody.optInt("type", 0);
                            // The server time is in seconds, so it is scaled to milliseconds, e.g.
                            // 1500000000 becomes 1500000000000. AppUtils.isToday compares against
                            // this value.
                            msg.time = jsonBody.optLong("time") * 1000;
                        }

                        listMsg.add(msg);
                    }
                }

                // 已处理过的msg_id最多保留10条，避免重复通知
                synchronized (PushManager.class) {
                    SharedPreferences pref = DonateApplication.getInstance()
                            .getSharedPreferences("message", Context.MODE_PRIVATE);
                    msgIdsJson = pref.getString("push_msg_ids", "");
                    if (TextUtils.isEmpty(msgIdsJson)) {
                        // The in-memory msgIds is added to here without first being reloaded from
                        // preferences, so it may already hold ids from earlier calls in this
                        // process.
                        msgIds.add(tmpMsgId + "");
                        msgIdsJson = msgIds.toString();
                        DonateApplication.getInstance().getSharedPreferences("message", Context.MODE_PRIVATE).edit()
                                .putString("push_msg_ids", msgIdsJson)
                                .commit();

                        showNotifications(context, listMsg);
                    } else if (!msgIdsJson.contains(",")) {
                        msgIdsJson = msgIdsJson.substring(1, msgIdsJson.length() - 1);
                        if (!msgIds.contains(msgIdsJson)) {
                            msgIds.add(msgIdsJson);
                        }
                        if (!msgIds.contains(tmpMsgId + "")) {
                            msgIds.add(tmpMsgId + "");
                            msgIdsJson = msgIds.toString();
                            DonateApplication.getInstance().getSharedPreferences("message", Context.MODE_PRIVATE).edit()
                                    .putString("push_msg_ids", msgIdsJson)
                                    .commit();

                            showNotifications(context, listMsg);
                        }
                    } else {
                        msgIdsJson = msgIdsJson.substring(1, msgIdsJson.length() - 1);
                        msgIds = new ArrayList<String>(Arrays.asList(msgIdsJson.split(", ")));
                        if (!msgIds.contains(tmpMsgId + "")) {
                            // The list keeps at most 10 ids by dropping the oldest, e.g. with 10
                            // stored, adding an 11th removes the first.
                            if (msgIds.size() >= 10) {
                                msgIds.remove(0);
                            }
                            msgIds.add(tmpMsgId + "");
                            msgIdsJson = msgIds.toString();
                            DonateApplication.getInstance().getSharedPreferences("message", Context.MODE_PRIVATE).edit()
                                    .putString("push_msg_ids", msgIdsJson)
                                    .commit();

                            showNotifications(context, listMsg);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
    }

    static void showNotifications(Context context, List<PushMessage> listMsg){

        if (listMsg != null) {
            SharedPreferences pref = DonateApplication.getInstance()
                    .getSharedPreferences("rice_donate", Context.MODE_PRIVATE);
            Intent intentBanner = new Intent();
            intentBanner.putExtra("is_push", true);
            // One Intent is shared by every message in the batch, so extras put for an earlier
            // message (web_url, banner_id, jump_page_tag and so on) stay on it for later ones
            // unless overwritten.
            for (PushMessage msg : listMsg) {
                String action = null;
                // 只有break出switch的消息才弹出通知栏通知
                switch (msg.module) {
                    case 20:
                    case 21:
                    case 28:
                    case 29:
                    case 30:
                        // Modules 20, 21 and 28–30 show a web banner only when the app is in the
                        // background, no chat is open, and the in-app push switch is on.
                        if (!isAppOnTop(context)
                                && !ChatFlags.isChatShowing()
                                && PushPreferences.isPushInner()) { // 开关
                            pref.edit().putInt("recent", 1).commit();
                            EventBus.getDefault().post(new PullMessage(1));
                            action = "dalmetia.intent.action.MSG_BANNER_WEBVIEW";
                            intentBanner.putExtra("web_url", msg.url);
                            intentBanner.putExtra("has_close", true);
                            // Module 30 passes its id as a banner id; the other modules in this
                            // group pass it as a dynamic id.
                            if (msg.module == 30) {
                                intentBanner.putExtra("banner_id", msg.id);
                            } else {
                                intentBanner.putExtra("dynamic_id", msg.id);
                            }
                            showTitle = msg.title;
                            showContent = msg.body;
                            notifyId = notifyIdBanner;
                            break;
                        }
                        continue;
                    case 25:
                        if (AppUtils.isToday(msg.time)
                                && (PushPreferences.isPushKnown() || NoticeRestrainHelper.getNoticeCount() >= 3)) {
                            NoticeRestrainHelper.showNoticeIfAllowed();
                            action = "dalmetia.intent.action.MSG_RICE_KNOW";
                            showTitle = msg.title;
                            showContent = msg.body;
                            notifyId = notifyIdNormal;
                            break;
                        }
                        continue;
                    case 26:
                        // For module 26, a private message shows a notification only when the app
                        // is in the background and no private chat, message list or chat screen is
                        // open. If the message list is showing, the unread flag and pull events
                        // are still set but nothing is shown.
                        if (!isAppOnTop(context)) {
                            if (!ChatFlags.isPrivateChatShowing() && !ChatFlags.isMessageListShowing()
                                    && !ChatFlags.isChatShowing()) {
                                pref.edit().putInt("personal", 1).commit();
                                EventBus.getDefault().post(new PullMessage(1));
                                EventBus.getDefault().post(new PullMessageVariantC(1));
                                action = "dalmetia.intent.action.PRIVATE_CHAT";
                                intentBanner.putExtra("jump_page_tag", 1);
                                showTitle = msg.title;
                                showContent = msg.body;
                                notifyId = notifyIdPrivate;
                                break;
                            }
                            if (ChatFlags.isMessageListShowing()) {
                                pref.edit().putInt("personal", 1).commit();
                                EventBus.getDefault().post(new PullMessage(1));
                                EventBus.getDefault().post(new PullMessageVariantC(1));
                            }
                        }
                        continue;
                    case 27:
                        // For module 27 the unread flag and pull events are set first, so the
                        // event list refreshes even when no notification is shown.
                        pref.edit().putInt("event", 1).commit();
                        EventBus.getDefault().post(new PullMessage(1));
                        EventBus.getDefault().post(new PullMessageVariantB(1));

                        if (!ChatFlags.isEventListShowing() && !ChatFlags.isChatShowing()) {
                            action = "dalmetia.intent.action.PRIVATE_EVENT";
                            intentBanner.putExtra("jump_page_tag", 2);
                            showTitle = msg.title;
                            showContent = msg.body;
                            notifyId = notifyIdPrivate;
                            break;
                        }
                        continue;
                    case 92:
                        pref.edit().putInt("personal", 1).commit();
                        EventBus.getDefault().post(new PullMessage(1));
                        EventBus.getDefault().post(new PullMessageVariantC(1));
                        continue;
                    case 93:
                        pref.edit().putInt("recent", 1).commit();
                        EventBus.getDefault().post(new PullMessage(1));
                        EventBus.getDefault().post(new PullMessageVariantD(1));
                        continue;
                    case 94:
                        pref.edit().putInt("event", 1).commit();
                        EventBus.getDefault().post(new PullMessage(1));
                        EventBus.getDefault().post(new PullMessageVariantB(1));
                        continue;
                    case 96:
                        pref.edit().putInt("friend", 1).commit();
                        EventBus.getDefault().post(new PullMessage(1));
                        continue;
                    case 99:
                        pref.edit().putInt("mytab", 1).commit();
                        EventBus.getDefault().post(new PullMessage(1));
                        continue;
                    // Module 2701 sets the "friend" flag rather than "event", yet posts an
                    // EventPullMessage and opens the event page.
                    case 2701:
                        pref.edit().putInt("friend", 1).commit();
                        EventBus.getDefault().post(new PullMessage(1));
                        EventBus.getDefault().post(new PullMessageVariantB(1));

                        if (!ChatFlags.isEventListShowing() && !ChatFlags.isChatShowing()) {
                            action = "dalmetia.intent.action.PRIVATE_EVENT";
                            intentBanner.putExtra("jump_page_tag", 2);
                            showTitle = "爱心助手";
                            showContent = msg.title;
                            notifyId = notifyIdPrivate;
                            break;
                        }
                        continue;
                    case 2706:
                        pref.edit().putInt("event", 1).commit();
                        EventBus.getDefault().post(new PullMessage(1));
                        EventBus.getDefault().post(new PullMessageVariantB(1));

                        if (!ChatFlags.isEventListShowing() && !ChatFlags.isChatShowing()) {
                            action = "dalmetia.intent.action.PRIVATE_EVENT";
                            intentBanner.putExtra("jump_page_tag", 2);
                            showTitle = "爱心助手";
                            showContent = msg.title;
                            notifyId = notifyIdPrivate;
                            break;
                        }
                        continue;
                    default:
                        continue;
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(showTitle);

                builder.setTicker("爱心助手推送");
                builder.setAutoCancel(true);
                builder.setContentText(showContent);

                if (!TextUtils.isEmpty(action)) {

                    intentBanner.setAction(action);
                    intentBanner.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentBanner.putExtra("push_msg_module", msg.module);
                    intentBanner.putExtra("push_msg_id", msg.messageContentId);
                    // notifyId is also the request code, and FLAG_UPDATE_CURRENT swaps the extras
                    // of a pending intent already created with that code. So a new private message
                    // reuses the tap target of an earlier private notification with the new
                    // extras. Because manager.notify uses the same id, the new notification
                    // replaces the old one rather than stacking.
                    PendingIntent contentIntent = PendingIntent.getActivity(context,
                            notifyId,
                            intentBanner,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                }

                Notification notification = builder.build();
                // The large icon field is set after build() so the notify_small drawable replaces
                // the small icon on the built notification.
                notification.icon = R.drawable.notify_small;
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notifyId, notification);
            }
        }
    }

    /**
     * 记录新的推送id并上传当前用户的设备推送信息
     */
    public static void updatePushId(String pushId, String pushType) {
        String uid = AccountManager.getInstance().getUid();
        if (!TextUtils.isEmpty(pushId) && !TextUtils.isEmpty(uid)) {
            currentUid = uid;
            if ("0".equals(pushType)) {
                hasPushIdType0 = true;
                pushIdType0 = pushId;
                // The stored binding is cleared before uploading, so it is only set again once the
                // server accepts the new id in onSuccess.
                PushBindingStore.setXgUserBind("");
            } else if ("3".equals(pushType)) {
                hasPushIdType3 = true;
                PushBindingStore.setXmUserBind("");
                pushIdType3 = pushId;
            }
            // Both ids are always uploaded together, using the last known value of the other type.
            // An id never received stays "" and is left out of the payload by mapToJson.
            synchronized (PushManager.class) {
                uploadDevicePushInfo(pushIdType0, pushIdType3, currentUid);
            }
        }
    }

    /** The name the push receivers and PushRegistrationManager call updatePushId by. */
    public static void updateDevicePushId(String pushId, String pushType) {
        updatePushId(pushId, pushType);
    }

    /**
     * 上传设备推送信息到服务器
     */
    private static void uploadDevicePushInfo(final String trueXg, final String trueXm, final String uid) {
        final HashMap<String, String> xgMap = new HashMap<>();
        xgMap.put("device_push_id", trueXg);
        xgMap.put("device_push_type", "0");

        final HashMap<String, String> xmMap = new HashMap<>();
        xmMap.put("device_push_id", trueXm);
        xmMap.put("device_push_type", "3");

        final String cacheXg = mapToJson(xgMap);
        final String cacheXm = mapToJson(xmMap);

        final String devicePushInfo;
        // If both ids are empty, both first conditions fail through to the else-if checks, and the
        // first one (empty cacheXg) matches, so the payload is "[" + "" + "]". The final return is
        // reached only when neither is empty nor both present, which the checks above already
        // cover.
        if (!TextUtils.isEmpty(cacheXg) && !TextUtils.isEmpty(cacheXm)) {
            devicePushInfo = "[" + mapToJson(xgMap) + "," + mapToJson(xmMap) + "]";
        } else if (TextUtils.isEmpty(cacheXg)) {
            devicePushInfo = "[" + mapToJson(xmMap) + "]";
        } else if (TextUtils.isEmpty(cacheXm)) {
            devicePushInfo = "[" + mapToJson(xgMap) + "]";
        } else {
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("proto_ver", "2");
        params.put("device_push_info", devicePushInfo);

        ApiClient.getInstance().sendRequest(1101, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // 推送id或用户已变化时忽略此次结果
                synchronized (PushManager.class) {
                    if (!(pushIdType0 == trueXg && pushIdType3 == trueXm && PushManager.currentUid == uid)) {
                        return;
                    }
                }

                try {
                    int error = response.getInt("error");
                    if (error == 0) {
                        PushBindingStore.setXgUserBind(trueXg);// 上传成功后保存
                        PushBindingStore.setXmUserBind(trueXm);
                    } else {
                        PushBindingStore.setXgUserBind("");
                        PushBindingStore.setXmUserBind("");
                    }
                } catch (Exception e) {
                    PushBindingStore.setXgUserBind("");
                    PushBindingStore.setXmUserBind("");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                synchronized (PushManager.class) {
                    if (!(pushIdType0 == trueXg && pushIdType3 == trueXm && PushManager.currentUid == uid)) {
                        return;
                    }
                }

                PushBindingStore.setXgUserBind("");
                PushBindingStore.setXmUserBind("");
            }
        });
    }

    private static boolean isAppOnTop(Context context) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Entry 0 is the task in the foreground, so only its top activity decides whether this app
        // is on top. The other 99 entries are not examined.
        List<ActivityManager.RunningTaskInfo> appTasks = am.getRunningTasks(100);
        if (appTasks.isEmpty()) {
            return false;
        }

        ComponentName cn = appTasks.get(0).topActivity;

        // The package name is matched literally and has to follow the application id.
        if (cn.getPackageName().equals("com.dalmetia.ricedonate")) {
            return true;
        }

        return false;
    }
}
