/*
 * Loads the data behind a project detail page by sending five independent API requests, each of
 * which stores its parsed result in a ProgramState static field. loadAll queues one Handler
 * message per request type, and LoaderHandler turns each message into its request method. Each
 * successful response sets its own flag in the shared static LoadFlags through markLoaded. Once
 * all five flags are set, they are cleared and a FlagHolder(true) is posted on EventBus. Any
 * failure clears the flags, dismisses the loading dialog and posts FlagHolder(false).
 */
package com.dalmetia.ricedonate.program.page;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.model.ProjectSummary;
import com.dalmetia.ricedonate.program.model.RiceInfo;
import com.dalmetia.ricedonate.program.model.ScoredComment;
import com.dalmetia.ricedonate.program.page.donatefriend.FriendItem;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ProgramDetailLoader {
    /**
     * Minimum gap in milliseconds between two network-failure toasts; notifyFailure compares
     * against it.
     */
    private static int toastIntervalMillis = 3000;
    /**
     * Time of the last failure toast. It starts at 0, so the first failure always toasts because
     * the current time minus 0 exceeds 3000.
     */
    long lastToastTime = 0;
    private Context context;

    /**
     * Holder idiom: the JVM initializes InstanceHolder once, on the first call to getInstance, so
     * only one loader instance is ever built.
     */
    private static class InstanceHolder {
        static final ProgramDetailLoader instance = new ProgramDetailLoader();
    }

    /**
     * 获取ProgramDetailLoader的实例
     */
    public static ProgramDetailLoader getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Records that one request type succeeded. The type codes match LoaderHandler's what codes: 0
     * project, 1 rice records, 2 share records, 3 summary, 5 friends. Any other value sets no
     * flag. The method is synchronized on the singleton, so two callbacks cannot both see
     * allLoaded as true and both post success.
     */
    private synchronized void markLoaded(int type) {
        switch (type) {
            case 0:
                LoadFlags.projectLoaded = true;
                break;
            case 1:
                LoadFlags.recordsLoaded = true;
                break;
            case 2:
                LoadFlags.shareLoaded = true;
                break;
            case 3:
                LoadFlags.summaryLoaded = true;
                break;
            case 5:
                LoadFlags.friendsLoaded = true;
                break;
        }

        // Flags are cleared before posting, so the next loadAll starts from all-false. Only the
        // call that sets the fifth flag posts completion.
        if (LoadFlags.allLoaded()) {
            LoadFlags.reset();
            notifySuccess();
        }
    }

    /**
     * Closes the dialog opened by loadAll and posts FlagHolder(true) on the default EventBus.
     */
    private void notifySuccess() {
        LoadingDialog.dismissLoading();
        FlagHolder flag = new FlagHolder(true);
        EventBus.getDefault().post(flag);
    }

    /**
     * Runs once per failed request. Several failures in one load therefore each dismiss the
     * dialog, clear the flags and post FlagHolder(false).
     */
    private void notifyFailure(int type) {
        LoadingDialog.dismissLoading();
        // Throttles toasts. A failure at 10000 ms shows one. Another at 12000 is only 2000 later,
        // which is not over 3000, so it is silent. One at 13500 is 3500 later, so it shows.
        if (System.currentTimeMillis() - lastToastTime > toastIntervalMillis) {
            ToastUtil.showMessage("网络连接失败，请检查网络");
            lastToastTime = System.currentTimeMillis();
        }

        // Drops any successes already recorded in this load.
        LoadFlags.reset();
        FlagHolder flag = new FlagHolder(false);
        EventBus.getDefault().post(flag);
    }

    /**
     * Calls API 2 with proto_ver 2; the uid is added only for a logged-in account. On error 0, the
     * data object becomes ProgramState.currentDetail and flag 0 is set.
     */
    private void requestProjectInfo(final int projectId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("project_id", String.valueOf(projectId));
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put("uid", AccountManager.getInstance().getUid());
        }
        params.put("proto_ver", "2");
        ApiClient.getInstance().sendRequest(2, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                notifyFailure(0);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A nonzero error field counts as failure. A missing error field or data
                    // object throws JSONException, which the catch also routes to notifyFailure.
                    if (response.getInt("error") == 0) {
                        ProgramState.currentDetail = ProjectDetail.parse(response.getJSONObject("data"));
                        markLoaded(0);
                    } else {
                        notifyFailure(0);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    notifyFailure(0);
                }
            }
        });
    }

    /**
     * Calls API 3 with proto_ver 4 and asks for the first page of at most 20 entries from offset
     * 0. The data.rs array becomes ProgramState.summaries and flag 1 is set.
     */
    private void requestRiceRecords(final int projectId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(20));
        params.put("project_id", String.valueOf(projectId));
        params.put("proto_ver", "4");
        ApiClient.getInstance().sendRequest(3, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                notifyFailure(1);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        ProgramState.summaries = ProjectSummary.parseList(data.getJSONArray("rs"));
                        markLoaded(1);
                    } else {
                        notifyFailure(1);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    notifyFailure(1);
                }
            }
        });
    }

    /**
     * Calls API 1008 for the first 20 entries. The data.rs array is parsed as ScoredComment into
     * ProgramState.comments and flag 2 is set.
     */
    private void requestShareRecords(final int projectId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(20));
        params.put("project_id", String.valueOf(projectId));
        ApiClient.getInstance().sendRequest(1008, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                notifyFailure(2);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        ProgramState.comments = ScoredComment.parseList(data.getJSONArray("rs"));
                        markLoaded(2);
                        Log.i("jdoe", "Track Share Success data:" + response);
                    } else {
                        notifyFailure(2);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    notifyFailure(2);
                }
            }
        });
    }

    /**
     * Calls API 20. The whole data object is parsed by RiceInfo into ProgramState.riceInfo and
     * flag 3 is set.
     */
    private void requestSummary(final int projectId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("project_id", String.valueOf(projectId));
        ApiClient.getInstance().sendRequest(20, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                notifyFailure(3);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        ProgramState.riceInfo = RiceInfo.parse(data);
                        markLoaded(3);
                        Log.i("jdoe", "Track Share Success data:" + response);
                    } else {
                        notifyFailure(3);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    notifyFailure(3);
                }
            }
        });
    }

    /**
     * Calls API 21, the same API the friend list page pages through, but here with a limit of 5.
     * It stores the friend_also entries and the total count, then sets flag 5.
     */
    private void requestFriendDonors(final int projectId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("project_id", "" + projectId);
        params.put("start", "0");
        params.put("limit", "5");
        ApiClient.getInstance().sendRequest(21, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                notifyFailure(5);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("error") == 0) {
                        ProgramState.donateFriends = FriendItem.parseList(response.getJSONObject("data").getJSONArray("friend_also"));
                        // optInt yields 0 when friend_count is absent, whereas the getJSONArray
                        // call above throws, which sends the request to notifyFailure.
                        ProgramState.donateFriendTotal = response.getJSONObject("data").optInt("friend_count");
                        markLoaded(5);
                        Log.i("jdoe", "Track Share Success data:" + response);
                    } else {
                        notifyFailure(5);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    notifyFailure(5);
                }
            }
        });
    }

    /**
     * Starts ProgramDetailPage with the id under the extra key projectId and keeps the given
     * context.
     */
    public void openDetail(Context context, int projectId) {
        this.context = context;
        Intent intent = new Intent(context, ProgramDetailPage.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    /**
     * 加载数据
     */
    public void loadAll(Context context, int projectId) {
        // This dialog is dismissed by either notifySuccess or notifyFailure.
        LoadingDialog.showLoading(context, true);

        // A Handler built with the no-argument constructor binds to the calling thread's Looper.
        // loadAll must therefore run on a thread that has one, such as the main thread. The
        // requests then start from that queue after loadAll returns.
        Handler handler = new LoaderHandler();
        // Sends what codes 0 through 5 with the project id in arg1. LoaderHandler has no case for
        // 4, so five requests go out, one per LoadFlags flag.
        for (int i = 0; i < 6; i++) {
            Message msg = handler.obtainMessage(i);
            msg.arg1 = projectId;
            msg.sendToTarget();
        }
    }

    /**
     * Maps each what code to one request method, using the same codes as markLoaded.
     */
    private class LoaderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    requestProjectInfo(msg.arg1);
                    break;
                case 1:
                    requestRiceRecords(msg.arg1);
                    break;
                case 2:
                    requestShareRecords(msg.arg1);
                    break;
                case 3:
                    requestSummary(msg.arg1);
                    break;
                case 5:
                    requestFriendDonors(msg.arg1);
                    break;
            }
        }
    }


    /**
     * Completion flags, one per request. They are static, so every load and every caller shares
     * them; markLoaded reads and writes them under the singleton's lock.
     */
    static class LoadFlags {
        public static boolean projectLoaded = false;
        public static boolean recordsLoaded = false;
        public static boolean shareLoaded = false;
        public static boolean summaryLoaded = false;
        public static boolean friendsLoaded = false;

        public static void reset() {
            projectLoaded = false;
            recordsLoaded = false;
            shareLoaded = false;
            summaryLoaded = false;
            friendsLoaded = false;
        }

        /**
         * True only when all five requests have reported success since the last reset.
         */
        public static boolean allLoaded() {
            return projectLoaded && recordsLoaded && shareLoaded && summaryLoaded && friendsLoaded;
        }
    }

}
