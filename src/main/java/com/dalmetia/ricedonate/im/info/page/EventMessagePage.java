/*
 * Shows the signed-in user's event notifications as a paged, pull-to-refresh list whose footer
 * reports loading, end-of-list, empty and error states. A load runs from startLoading through
 * requestMessages to the network callback, which posts a message to MessageHandler; the handler
 * then merges the page into messages, redraws the adapter and calls stopLoading. Paging is cursor
 * based: each request sends the eventId of the last loaded item, and a start timestamp lets only
 * the newest answer through. The host calls refresh and release to mark the page visible or
 * hidden, and the first load waits until the views exist and the page is visible. Row taps arrive
 * from the adapter as handler messages; each marks the event read and opens a screen, and a sender
 * tap first fetches the profile.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.DebugToast;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.im.chat.ChatFlags;
import com.dalmetia.ricedonate.im.info.controller.MessageListAdapter;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.main.model.message.ArticleMessage;
import com.dalmetia.ricedonate.main.model.message.LinkMessage;
import com.dalmetia.ricedonate.main.model.message.MessageEvent;
import com.dalmetia.ricedonate.main.model.message.ReplyMessage;
import com.dalmetia.ricedonate.message.page.MessageReplyActivity;
import com.dalmetia.ricedonate.message.push.PushManager;
import com.dalmetia.ricedonate.program.comment2.CommentReplyActivity;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventMessagePage extends InfoPageBase implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Handler codes for the outcome of a notification list request, posted from the network
     * callback.
     */
    private static final int MSG_GET_MESSAGES = 3;
    private static final int MSG_GET_MESSAGES_FAIL = 4;

    /**
     * Handler codes for the outcome of the profile lookup started by openUserProfile.
     */
    private static final int MSG_USER_DETAIL = 14;
    private static final int MSG_USER_DETAIL_FAIL = 15;

    private View rootView;
    private ListView listView;
    private MessageListAdapter adapter;
    private MSwipeRefreshLayout swipeLayout;
    private View footerView;
    private StateViewController footerController;

    /**
     * Stays true until the first load is started; refresh sets it back to true when unread events
     * exist so that the list is fetched again from the start.
     */
    public boolean initialLoad = true;
    /**
     * Set when a page comes back with fewer than 20 items; while it is true, scrolling to the
     * bottom does not request another page.
     */
    private boolean endReached = false;
    /**
     * True while a list request is in flight; it blocks scroll paging, and refresh reads it to
     * decide whether to show the blocking dialog.
     */
    private boolean loading = false;
    /**
     * Records whether the last list response succeeded; refresh only redraws cached messages when
     * it is true.
     */
    private boolean loadSucceeded = false;
    /**
     * Set once the views exist; requestMessages does nothing before that, and refresh only touches
     * the footer or adapter after it.
     */
    private boolean viewCreated = false;
    /**
     * Start time of the newest list request; a non-reset response is delivered only if its own
     * start time still matches this value.
     */
    private long requestTime;
    /**
     * Start time of the current profile lookup; a response whose captured stamp differs from it is
     * dropped.
     */
    private long pendingRequestTime;

    /**
     * All loaded notifications, with each page appended in order; the last element's eventId is
     * the cursor for the next page.
     */
    private List<MessageEvent> messages = new ArrayList<MessageEvent>();
    /**
     * Created in onViewCreated and set to null in onDestroyView; network callbacks check it before
     * posting, so answers that arrive after the view is gone are discarded.
     */
    private Handler handler = null;

    /**
     * True between refresh and release, which the host calls as the page is shown and hidden.
     */
    private boolean visible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_list_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler must exist before the adapter is given it a few lines below, because row
        // taps are reported through it.
        handler = new MessageHandler(this);

        initViews();
        adapter.setHandler(handler);

        // loading is set here even when no request starts; refresh later clears it on the cached
        // path.
        endReached = false;
        loading = true;
        viewCreated = true;
        // Load only if the host has already made the page visible; otherwise show what is cached,
        // or the empty footer if nothing is.
        if (visible && initialLoad) {
            messages.clear();
            initialLoad = false;
            startLoading(false);
        } else {
            if (messages.size() == 0) {
                footerController.showNoDataWithLayout("暂无通知", true);
            } else {
                adapter.setItems(messages);
                adapter.notifyDataSetChanged();
            }
        }

        // Opening the page counts as reading events, so the two push notification ids are
        // cancelled and the event unread count is cleared.
        NotificationManager notifiManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notifiManager.cancel(PushManager.notifyIdNormal);
        notifiManager.cancel(PushManager.notifyIdBase);
        UnreadManager.getInstance().clearEventUnread();
    }

    private void initViews() {
        swipeLayout = (MSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);

        listView = (ListView) rootView.findViewById(R.id.lv_list);
        // The footer is the list's last row; StateViewController switches it between loading,
        // finished, empty and error layouts, and its retry button routes to onClick.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.common_footer, null);
        listView.addFooterView(footerView);
        footerController = new StateViewController(footerView);
        footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
        adapter = new MessageListAdapter(getActivity());
        listView.setAdapter(adapter);

        // Pages on scroll end: when scrolling stops with the last row visible, the next page is
        // requested. getCount includes the footer, so with 20 items the count is 21 and the
        // condition needs position 20, the footer itself.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (!endReached && !loading) {
                            // Only a footer in its NORMAL state starts a page, so a footer that
                            // shows error, finished or empty does not trigger automatic requests.
                            if (footerController.getState() == StateViewController.State.NORMAL) {
                                // Jumps to the footer row so its loading spinner is in view while
                                // the next page is fetched.
                                listView.setSelection(view.getCount() - 1);
                                startLoading(false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void refresh() {
        super.refresh();
        if (UnreadManager.getInstance().hasUnread("event")) {
            messages = new ArrayList<>();
            initialLoad = true;
            endReached = false;
        }
        visible = true;
        ChatFlags.setEventPageVisible(true);

        if (initialLoad && viewCreated) {
            footerController.showDefaultLoading(getActivity());
            initialLoad = false;
            startLoading(false);
        } else if (viewCreated) {
            // On this path no request is started, so the in-flight flag set in onViewCreated is
            // cleared before the cached list is shown.
            loading = false;
            if (loadSucceeded) {
                if (messages.size() == 0) {
                    footerController.showNoDataWithLayout("暂无通知", true);
                }
                if (messages.size() != 0 || loading) {
                    adapter.setItems(messages);
                    adapter.notifyDataSetChanged();
                    // A cached list shorter than one page of 20 means no more pages, so the footer
                    // shows its finished state.
                    if (messages.size() < 20) {
                        footerController.hideFinish();
                    }
                }
            }
        }

        // If a request is still running, the footer is hidden behind a blocking dialog; dismissing
        // any earlier dialog first avoids stacking two, and cancelling the dialog brings the
        // footer back.
        if (loading) {
            LoadingDialog.dismissLoading();
            footerController.hide();
            LoadingDialog.showLoading(getActivity(), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    footerController.show();
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        visible = false;
        ChatFlags.setEventPageVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatFlags.setEventPageVisible(true);
        // Redraws the rows on return, so row state that changed while the page was paused shows
        // up.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatFlags.setEventPageVisible(false);
    }

    @Override
    public void onDestroyView() {
        // Tears down the message path: the adapter loses the handler, queued messages are removed
        // and the field is nulled, so callbacks arriving later post nothing.
        super.onDestroyView();

        rootView = null;
        ChatFlags.setEventPageVisible(false);
        adapter.clearHandler();
        HandlerUtils.removeAllMessages(handler);
        handler = null;
        LoadingDialog.dismissLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_click_try_again_error:
                footerController.showDefaultLoading(getActivity());
                requestMessages(true);
                break;
        }
    }

    @Override
    public void onRefresh() {
        if (loading) {
            // Clearing the stamp ensures the in-flight request's answer no longer matches;
            // requestMessages then stores the new request's time.
            requestTime = 0;
            footerController.showDefaultLoading(getActivity());
        }
        endReached = false;
        startLoading(true);
    }

    /**
     * Sets up the indicators for a load and sends the request. The blocking dialog appears only
     * when the page is visible, the list is empty and the swipe spinner is not already turning, so
     * two spinners are never shown together.
     */
    private void startLoading(boolean reset) {
        if (visible) {
            if (messages.size() == 0 && !swipeLayout.isRefreshing()) {
                LoadingDialog.showLoading(getActivity(), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        footerController.show();
                    }
                });
            }
        }
        footerController.hide();
        loading = true;
        footerController.showDefaultLoading(getActivity());
        if (!reset) {
            footerController.showDefaultLoading(getActivity());
        }
        requestMessages(reset);
    }

    /**
     * Called by the handler on both success and failure: dismisses the dialog, clears the loading
     * flag, stops the swipe spinner and puts the footer back in its loading layout. The handler
     * then overrides the footer with the finished, empty or error state where one applies.
     */
    private void stopLoading() {
        LoadingDialog.dismissLoading();
        loading = false;
        footerController.show();
        footerController.showDefaultLoading(getActivity());
        swipeLayout.setRefreshing(false);
    }

    /**
     * Requests one page of at most 20 notifications. The cursor is 0 for a reset or an empty list,
     * and otherwise the eventId of the last loaded item; with 40 items loaded and the last eventId
     * 812, the request sends 812 and the server returns the items that follow it.
     */
    public void requestMessages(final boolean reset) {
        if (!viewCreated) {
            return;
        }
        final long startTime;
        // The start time is captured in a final local so both callbacks can compare it with the
        // field, which a newer request may overwrite.
        startTime = System.currentTimeMillis();
        requestTime = startTime;

        HashMap<String, String> params = new HashMap<String, String>();
        if (reset || messages.size() == 0) {
            params.put("last_msg_event_id", String.valueOf(0));
        } else {
            MessageEvent messageEvent = messages.get(messages.size() - 1);
            params.put("last_msg_event_id", String.valueOf(messageEvent.eventId));
        }

        params.put("limit", String.valueOf(20));
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("proto_ver", "3");

        ApiClient.getInstance().sendRequest(1505, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
                // Reset answers are always delivered; a paging answer is dropped if another
                // request started after it, so an older page is never appended after a newer one.
                if (reset || startTime == requestTime) {
                    if (handler != null) {
                        handler.obtainMessage(MSG_GET_MESSAGES_FAIL).sendToTarget();
                    }
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(i, headers, jsonObject);
                DebugToast.printJson("" + jsonObject);
                if (reset || startTime == requestTime) {
                    try {
                        // Only an error field of 0 counts as success; any other value, or a
                        // parsing exception, is reported as a failed load.
                        if (jsonObject.getInt("error") == 0) {
                            JSONArray array = jsonObject.getJSONArray("data");
                            if (handler != null) {
                                Message msg = handler.obtainMessage(MSG_GET_MESSAGES);
                                msg.obj = MessageEvent.parseList(array);
                                // arg1 set to 1 tells the handler to replace the list instead of
                                // appending the page.
                                if (reset) {
                                    msg.arg1 = 1;
                                }
                                msg.sendToTarget();
                            }
                        } else {
                            if (handler != null) {
                                handler.obtainMessage(MSG_GET_MESSAGES_FAIL).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (handler != null) {
                            handler.obtainMessage(MSG_GET_MESSAGES_FAIL).sendToTarget();
                        }
                    }

                }
            }
        });
    }

    /**
     * Tells the server that one event was read. Both callbacks only call the superclass, so the
     * outcome does not affect the page.
     */
    private void markEventRead(int msgEventId) {
        HashMap<String, String> param = new HashMap<>();
        param.put("msg_event_id", String.valueOf(msgEventId));
        param.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(1506, param, new JsonResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(i, headers, jsonObject);
            }
        });
    }

    /**
     * Looks up a user before opening their main page. A blocking dialog stays up until the answer
     * arrives, and cancelling it makes the answer stale. A successful answer reaches the handler
     * as a parsed UserProfile.
     */
    private void openUserProfile(String uid) {

        LoadingDialog.showLoading(getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // 重置时间戳, 让结果被忽略
                pendingRequestTime = 0;
            }
        });
        // The stamp is taken after the dialog is shown and captured in a final local, so a
        // cancelled lookup or one replaced by a newer tap is ignored when it returns.
        pendingRequestTime = System.currentTimeMillis();
        final long requestStamp = pendingRequestTime;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        // my_uid is sent only for a signed-in user.
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put("my_uid", AccountManager.getInstance().getUid());
        }
        ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (requestStamp == pendingRequestTime) {
                    if (handler != null) {
                        handler.obtainMessage(MSG_USER_DETAIL_FAIL).sendToTarget();
                    }
                    Log.i("tracker", "Track 333333 Fail");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only the lookup whose stamp is still current may post a result; a non-zero error
                // field or a parsing exception becomes a lookup failure.
                if (requestStamp == pendingRequestTime) {
                    try {
                        if (response.getInt("error") == 0) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            Message msg = handler.obtainMessage(MSG_USER_DETAIL);
                            msg.obj = UserProfile.parse(jsonObject);
                            if (handler != null) {
                                msg.sendToTarget();
                            }
                        } else {
                            if (handler != null) {
                                handler.obtainMessage(MSG_USER_DETAIL_FAIL).sendToTarget();
                            }
                        }

                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (handler != null) {
                            handler.obtainMessage(MSG_USER_DETAIL_FAIL).sendToTarget();
                        }
                    }
                }
            }

        });
    }

    /**
     * Receives list results, profile results and forwarded row taps. It is created on the main
     * thread in onViewCreated, so messages run there. The page is held weakly, so queued messages
     * do not keep it alive; once it has been collected they are ignored.
     */
    private class MessageHandler extends Handler {
        private WeakReference<EventMessagePage> pageRef;

        MessageHandler(EventMessagePage me) {
            pageRef = new WeakReference<EventMessagePage>(me);
        }

        @Override
        public void handleMessage(Message msg) {
            EventMessagePage page = pageRef.get();
            if (page == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_MESSAGES:
                    // Success path: indicators are stopped first and the event unread counters
                    // cleared, and then a page shorter than 20 marks the end of the list. If the
                    // list ends up empty, the empty layout replaces the finished footer.
                    loadSucceeded = true;
                    stopLoading();
                    UnreadManager.getInstance().clearModuleUnread("event");
                    UnreadManager.getInstance().clearEventUnread();
                    List<MessageEvent> list = (List<MessageEvent>) msg.obj;
                    if (list.size() < 20) {
                        endReached = true;
                        footerController.hideFinish();
                    }
                    if (msg.arg1 == 1) {
                        // A reset answer replaces everything loaded so far; a paging answer is
                        // appended to it.
                        messages.clear();
                    }
                    messages.addAll(list);
                    adapter.setItems(messages);
                    adapter.notifyDataSetChanged();

                    if (messages.size() == 0) {
                        footerController.showNoDataWithLayout("暂无通知", true);
                    }
                    break;
                case MSG_GET_MESSAGES_FAIL:
                    // Failure path: with nothing loaded, the footer shows the error layout with
                    // its retry button. Otherwise the footer is removed and re-added after 500 ms,
                    // which lets the list settle without it.
                    loadSucceeded = false;
                    stopLoading();
                    // Records the failure as a statistics event whose label is the number of items
                    // already loaded.
                    StatService.onEvent(page.getActivity(), "project_list_request_exception", "" + messages.size(), 1);
                    if (messages.size() == 0) {
                        footerController.showDefaultError();
                    } else {
                        listView.removeFooterView(footerView);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The page may have been detached during the delay, and then there
                                // is no activity to post to.
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.addFooterView(footerView);
                                    }
                                });
                            }
                        }, 500);
                    }
                    break;

                case MSG_USER_DETAIL:
                    LoadingDialog.dismissLoading();
                    // The instanceof check also rejects null, so an unexpected object opens
                    // nothing and only the dialog is dismissed.
                    if (msg.obj != null && msg.obj instanceof UserProfile) {
                        Intent intent = new Intent(getActivity(), UserMainActivity.class);
                        // Only the key returned by DataCache.put goes into the intent, not the
                        // profile object itself.
                        intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
                        startActivity(intent);
                    }
                    break;
                case MSG_USER_DETAIL_FAIL:
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("用户数据获取错误");
                    break;

                // the cases below are item clicks forwarded by the adapter
                case 55: {
                    MessageEvent event = (MessageEvent) msg.obj;
                    // Taps on events with an id below 1 are ignored: nothing is marked read and
                    // nothing opens.
                    if (event != null && event.eventId >= 1) {
                        markEventRead(event.eventId);
                        // For userType 22 the institution navigator is opened with the sender's
                        // uid instead of the profile lookup; the break leaves the switch straight
                        // away.
                        if (event.message.userType == 22) {
                            InstitutionNavigator.getInstance().openRequest(getActivity(), event.message.fromUid);
                            break;
                        }
                        openUserProfile(event.message.fromUid);
                    }
                    break;
                }
                case 57: {
                    // Reply event: opens the reply screen with the module, style, reply id and
                    // sender uid. The message is cast to ReplyMessage, so the adapter must send
                    // this code only for that type.
                    MessageEvent event = (MessageEvent) msg.obj;
                    if (event != null && event.eventId >= 1) {
                        markEventRead(event.eventId);
                        Intent intent = new Intent(getActivity(), MessageReplyActivity.class);
                        intent.putExtra("module", event.module);
                        intent.putExtra("reply_id", ((ReplyMessage) event.message).replyCommentId);
                        intent.putExtra("reply_uid", ((ReplyMessage) event.message).fromUid);
                        intent.putExtra("style", event.style);
                        startActivity(intent);
                    }
                    break;
                }
                case 58: {
                    // Article event: opens the web page with the article's share fields and a
                    // close button, and with comments turned off.
                    MessageEvent event = (MessageEvent) msg.obj;
                    if (event != null && event.eventId >= 1) {
                        markEventRead(event.eventId);
                        ArticleMessage article = (ArticleMessage) event.message;
                        Intent intent = new Intent(getActivity(), BannerWebViewActivity.class);
                        intent.putExtra("jump_back_name", "米树洞");
                        intent.putExtra("has_comment", false);
                        intent.putExtra("share_title", article.share.title);
                        intent.putExtra("share_summary", article.share.summary);
                        intent.putExtra("share_img_url", article.share.imgUrl);
                        intent.putExtra("share_url", article.share.url);
                        intent.putExtra("share_weibo_summary", article.share.weiboSummary);
                        intent.putExtra("share_weibo_img_url", article.share.imgUrlWeibo);
                        intent.putExtra("has_close", true);
                        intent.putExtra("web_url", article.url);
                        startActivity(intent);
                    }
                    break;
                }
                case 59: {
                    // Same reply screen as the reply case, but the reply id and sender are read
                    // from an ArticleMessage.
                    MessageEvent event = (MessageEvent) msg.obj;
                    if (event != null && event.eventId >= 1) {
                        markEventRead(event.eventId);
                        Intent intent = new Intent(getActivity(), MessageReplyActivity.class);
                        intent.putExtra("module", event.module);
                        intent.putExtra("reply_id", ((ArticleMessage) event.message).replyCommentId);
                        intent.putExtra("reply_uid", ((ArticleMessage) event.message).fromUid);
                        intent.putExtra("style", event.style);
                        startActivity(intent);
                    }
                    break;
                }
                case 169: {
                    // Link event: opens the link's URL in the same web view, set up as for
                    // articles, with the link's share fields.
                    MessageEvent event = (MessageEvent) msg.obj;
                    if (event != null && event.eventId >= 1) {
                        markEventRead(event.eventId);
                        LinkMessage link = (LinkMessage) event.message;
                        Intent intent = new Intent(getActivity(), BannerWebViewActivity.class);
                        intent.putExtra("jump_back_name", "米树洞");
                        intent.putExtra("has_comment", false);
                        intent.putExtra("share_title", link.share.title);
                        intent.putExtra("share_summary", link.share.summary);
                        intent.putExtra("share_img_url", link.share.imgUrl);
                        intent.putExtra("share_url", link.share.url);
                        intent.putExtra("share_weibo_summary", link.share.weiboSummary);
                        intent.putExtra("share_weibo_img_url", link.share.imgUrlWeibo);
                        intent.putExtra("has_close", true);
                        intent.putExtra("web_url", link.url);
                        startActivity(intent);
                    }
                    break;
                }
                case 170: {
                    // Comment reply event: opens the comment reply screen for this reply's comment
                    // id with the module and the flag that shows the link to the project.
                    MessageEvent event = (MessageEvent) msg.obj;
                    if (event != null && event.eventId >= 1) {
                        markEventRead(event.eventId);
                        ReplyMessage reply = (ReplyMessage) event.message;
                        Intent intent = new Intent(getActivity(), CommentReplyActivity.class);
                        intent.putExtra("reply_id", reply.replyCommentId);
                        intent.putExtra("show_go_to_project", true);
                        intent.putExtra("reply_id", Integer.valueOf(reply.replyCommentId));
                        intent.putExtra("module", event.module);
                        startActivity(intent);
                    }
                    break;
                }
                // Any other message code is ignored.
                default:
                    break;
            }
        }
    }
}
