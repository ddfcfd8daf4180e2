/*
 * Shows the user's private conversations in a pull-to-refresh list that loads more rows as the
 * user scrolls down. ApiClient callbacks post numbered messages to the inner handler, and the
 * handler changes the shared messages list, the adapter and the footer on the thread that created
 * it. The first load starts only when the view is ready (onViewCreated) and the page has been
 * shown (refresh). Whichever of these runs second starts the load. Request timestamps let
 * callbacks drop replies that a newer request or a cancel has superseded. The handler is also
 * given to the adapter through setHandler.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.app.NotificationManager;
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
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.im.chat.ChatFlags;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.im.info.controller.ChatListAdapter;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.main.model.message.PersonalMessage;
import com.dalmetia.ricedonate.message.push.PushManager;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessagePage extends InfoPageBase implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private View rootView;
    private ListView listView;
    private ChatListAdapter adapter;
    private MSwipeRefreshLayout swipeLayout;
    private StateViewController loadFooter;
    private View footerView;
    /**
     * Start time of the newest list request. Each callback compares it with its own captured time.
     * onRefresh sets it to 0 so that a paging reply still in flight is dropped.
     */
    private long lastLoadRequest;
    /**
     * Start time of the newest profile request. Cancelling the loading dialog sets it to 0, so a
     * late reply matches no request and is dropped.
     */
    private long lastUserInfoRequest;
    /**
     * Set by refresh() when personal messages are unread. It is cleared by whichever of refresh()
     * or onViewCreated() starts the load.
     */
    public boolean needsReload = true;
    /**
     * Set when a page returns fewer than 20 rows, which stops scroll paging. Only onRefresh and
     * onViewCreated set it back to false.
     */
    private boolean noMoreData = false;
    /**
     * True while a list request is in flight. It blocks scroll paging, and onRefresh uses it to
     * decide whether to void the pending request.
     */
    private boolean loading = false;
    /**
     * Set only by a successful page and cleared by a failed one. refresh() redraws cached rows
     * only when it is true.
     */
    private boolean hasLoaded = false;
    /**
     * True only between onViewCreated and onDestroyView. loadMessages does nothing while it is
     * false.
     */
    private boolean viewReady = false;
    private Handler handler = null;
    private List<PersonalMessage> messages = new ArrayList<PersonalMessage>();
    /**
     * Set by refresh() and cleared by release(). onViewCreated reads it to decide whether the page
     * is already on screen.
     */
    private boolean visible = false;

    /**
     * Created in onViewCreated, so it handles messages on the thread that runs that callback. It
     * returns early once the weakly held page has been collected.
     */
    private class MessageHandler extends Handler {
        private WeakReference<ChatMessagePage> pageRef;

        MessageHandler(ChatMessagePage page) {
            pageRef = new WeakReference<ChatMessagePage>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            final ChatMessagePage page = pageRef.get();
            if (page == null) return;
            switch (msg.what) {
                // A page of rows arrived. msg.obj is the parsed list, and arg1 is 1 for a refresh
                // and 0 for the next page.
                case 3:
                    hasLoaded = true;
                    // A successful load counts as reading, so both the module badge and the chat
                    // badge are cleared.
                    UnreadManager.getInstance().clearModuleUnread("personal");
                    UnreadManager.getInstance().clearChatUnread();
                    stopLoading();
                    List<PersonalMessage> list = (List<PersonalMessage>) msg.obj;
                    // 20 is the limit sent by loadMessages, so a short page means the server has
                    // no more rows. For example, 7 rows sets noMoreData, while exactly 20 keeps
                    // paging on.
                    if (list.size() < 20) {
                        noMoreData = true;
                        loadFooter.hideFinish();
                    }

                    // A refresh replaces the rows. A next page is appended after them.
                    if (msg.arg1 == 1) {
                        messages.clear();
                    }
                    messages.addAll(list);
                    adapter.setItems(messages);
                    adapter.notifyDataSetChanged();
                    // Checked after the merge, so the empty state shows only when the whole list
                    // is empty, not just when this page is.
                    if (messages.size() == 0) {
                        loadFooter.showNoData("暂无私信", R.drawable.no_msg, true);
                    }
                    break;
                // The list request failed, or returned a nonzero error, or its reply could not be
                // parsed.
                case 4:
                    hasLoaded = false;
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    stopLoading();
                    // The analytics event label is the number of rows loaded so far.
                    StatService.onEvent(page.getActivity(), "project_list_request_exception", messages.size() + "", 1);
                    // With no rows, the footer shows the error state with its retry button.
                    // Otherwise the footer is removed and added back 500 ms later.
                    if (messages.size() == 0) {
                        loadFooter.showDefaultError();
                    } else {
                        listView.removeFooterView(footerView);
                        // put the footer back after a short delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the re-add if the page has been detached from its activity
                                // in the meantime.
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
                // A row was tapped. If any row is flagged, the tap only clears that flag and
                // nothing opens.
                case 18:
                    if (clearHighlight()) {
                        break;
                    }
                    PersonalMessage message = (PersonalMessage) msg.obj;
                    // Rows with an id below 1 are ignored. Otherwise the row is reported as read
                    // on the server, and its chat opens at once without waiting for that request.
                    if (message != null && message.personalId >= 1) {
                        markAsRead(message.personalId);
                        openChatPage(message);
                    }
                    break;
                case 19:
                    // arg1 is the row's index into messages. The dialog's delete button reads the
                    // row at that index when it is clicked.
                    final int position = msg.arg1;
                    SelectDialog selectDialog = new SelectDialog(page.getActivity());
                    selectDialog.setButton(0, "删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteMessage(messages.get(position).personalId, position);
                        }
                    }, true).buildContent().show();
                    break;
                // Deletes without a dialog, using the row index in arg1.
                case 48:
                    deleteMessage(messages.get(msg.arg1).personalId, msg.arg1);
                    break;
                case 49:
                    // Clears the flag on the row at index arg1 and redraws the list.
                    messages.get(msg.arg1).flagged = false;
                    adapter.setItems(messages);
                    adapter.notifyDataSetChanged();
                    break;
                case 50:
                    // arg1 is the personalId given to deleteMessage when the delete was
                    // requested.
                    for (int i = messages.size() - 1; i >= 0; --i) {
                        // The match is by id, not by position, so the right row goes even if the
                        // list changed during the request. If no row matches, nothing is removed,
                        // but the success toast still shows.
                        if (messages.get(i).personalId == msg.arg1) {
                            messages.remove(i);
                            break;
                        }
                    }
                    adapter.setItems(messages);
                    adapter.notifyDataSetChanged();
                    ToastUtil.showMessage("删除成功");
                    break;
                case 51:
                    ToastUtil.showMessage("删除失败");
                    break;
                // A server mark-read succeeded. Only the first row with that id is updated.
                case 52:
                    if (messages != null && messages.size() > 0) {
                        for (PersonalMessage message1 : messages) {
                            if (message1.personalId == msg.arg1) {
                                message1.markRead();
                                adapter.setItems(messages);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 53:
                    // userType 22 opens the institution page for the uid. Any other type fetches
                    // the user's profile and then opens the user page.
                    PersonalMessage personalMsg = (PersonalMessage) msg.obj;
                    if (personalMsg != null) {
                        if (personalMsg.userType == 22) {
                            InstitutionNavigator.getInstance().openRequest(getActivity(), personalMsg.uid);
                        } else {
                            loadUserInfo(personalMsg.uid);
                        }
                    }
                    break;
                // A profile arrived. The object is stored in DataCache, and only its key goes into
                // the intent extra.
                case 14:
                    LoadingDialog.dismissLoading();
                    // Anything that is not a UserProfile, including null, only closes the loading
                    // dialog.
                    if (msg.obj == null || !(msg.obj instanceof UserProfile)) {
                        break;
                    }
                    Intent intent = new Intent(getActivity(), UserMainActivity.class);
                    intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
                    startActivity(intent);
                    break;
                case 15:
                    LoadingDialog.dismissLoading();
                    ToastUtil.showMessage("用户数据获取错误");
                    break;
            }
        }
    }

    /**
     * Reports one conversation as read (request 1504). Only a reply with error 0 posts 52 with the
     * id. Failures are left to the base handler.
     */
    private void markAsRead(final int personalId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msg_personal_id", String.valueOf(personalId));
        ApiClient.getInstance().sendRequest(1504, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("error") == 0) {
                        Message message = handler.obtainMessage(52);
                        message.arg1 = personalId;
                        message.sendToTarget();
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Posts message 50 with the message id on success. It posts 51 on a failure, a nonzero error or
     * a parse error.
     */
    private void deleteMessage(final int msgPersonalId, final int pos) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msg_personal_id", String.valueOf(msgPersonalId));
        AccountManager mgr = AccountManager.getInstance();
        params.put("uid", mgr.getUid());
        ApiClient.getInstance().sendRequest(1507, params, new JsonResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The handler is null after onDestroyView, so results that arrive after the view
                // is gone are dropped.
                if (handler != null) {
                    handler.obtainMessage(51).sendToTarget();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("error") == 0) {
                        if (handler != null) {
                            Message message = handler.obtainMessage(50);
                            message.arg1 = msgPersonalId;
                            message.sendToTarget();
                        }
                    } else {
                        if (handler != null) {
                            handler.obtainMessage(51).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null) {
                        handler.obtainMessage(51).sendToTarget();
                    }
                }
            }
        });
    }

    /**
     * The chat page gets the partner's uid, nickname and user type through intent extras.
     */
    private void openChatPage(PersonalMessage message) {
        Intent intent = new Intent(this.getActivity(), ChatPage.class);
        intent.putExtra("target_uid_intent_key", message.uid);
        intent.putExtra("target_name_intent_key", message.nickname);
        intent.putExtra("target_user_type_intent_key", message.userType);
        startActivity(intent);
    }

    /**
     * Shows a cancellable loading dialog and then fetches the profile with request 316. The reply
     * posts 14 with the parsed UserProfile, or 15 on any failure.
     */
    private void loadUserInfo(final String uid) {
        LoadingDialog.showLoading(this.getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                lastUserInfoRequest = 0;
            }
        });
        // responses of superseded or cancelled requests are ignored
        final long requestStamp = lastUserInfoRequest = System.currentTimeMillis();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        // my_uid is sent only when the user is logged in.
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put("my_uid", AccountManager.getInstance().getUid());
        }
        ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (requestStamp == lastUserInfoRequest) {
                    if (handler != null) {
                        handler.obtainMessage(15).sendToTarget();
                    }
                    Log.i("devuser", "Track 333333 Fail");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (requestStamp == lastUserInfoRequest) {
                    try {
                        if (response.getInt("error") == 0) {
                            JSONObject data = response.getJSONObject("data");
                            Message msg = handler.obtainMessage(14);
                            // The profile is parsed on the callback thread. A parse exception goes
                            // to the catch below and posts 15.
                            msg.obj = UserProfile.parse(data);
                            if (handler != null) {
                                msg.sendToTarget();
                            }
                        } else {
                            if (handler != null) {
                                handler.obtainMessage(15).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (handler != null) {
                            handler.obtainMessage(15).sendToTarget();
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks a load as in flight before sending, so the scroll listener cannot start a second one.
     * refresh=true restarts the list from the beginning, and false fetches the rows after the last
     * one held.
     */
    private void refreshList(boolean refresh) {
        loadFooter.hide();
        loading = true;
        loadFooter.showDefaultLoading(getActivity());
        if (!refresh) {
            loadFooter.showDefaultLoading(getActivity());
        }
        loadMessages(refresh);
    }

    private void initViews() {
        swipeLayout = (MSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);
        listView = (ListView) rootView.findViewById(R.id.lv_list);
        // The footer is added before setAdapter, because older ListView versions accept footers
        // only before the adapter is set.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.common_footer, null);
        listView.addFooterView(footerView);
        loadFooter = new StateViewController(footerView);
        // The retry button in the footer's error state leads to onClick.
        footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
        adapter = new ChatListAdapter(getActivity());
        if (needsReload) {
            loadFooter.showDefaultLoading(getActivity());
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer, so count-1 is the footer row. With 20 rows plus
                // the footer, the count is 21, and the next page loads when the last visible
                // position is 20, the list is idle, no load is running, and the footer is in
                // NORMAL state.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1) && !noMoreData
                        && !loading && loadFooter.getState() == StateViewController.State.NORMAL) {
                    listView.setSelection(view.getCount() - 1);
                    refreshList(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Resets the loading state and stops the swipe spinner. It leaves the footer in its loading
     * look, and cases 3 and 4 then switch it to the finished, empty or error state as needed.
     */
    private void stopLoading() {
        LoadingDialog.dismissLoading();
        loading = false;
        loadFooter.show();
        loadFooter.showDefaultLoading(getActivity());
        swipeLayout.setRefreshing(false);
    }

    /**
     * Unflags the first flagged row it finds and returns true. Later flagged rows keep their flag.
     * It returns false when no row is flagged.
     */
    private boolean clearHighlight() {
        for (int i = 0, size = messages.size(); i < size; ++i) {
            PersonalMessage message = messages.get(i);
            if (!message.flagged) {
                continue;
            } else {
                message.flagged = false;
            }
            adapter.setItems(messages);
            adapter.notifyDataSetChanged();
            return true;
        }

        return false;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Unread personal messages make the cached rows stale. The list is swapped for a new empty
        // one, the shared banners are cleared, and a reload is flagged.
        if (UnreadManager.getInstance().hasUnread("personal")) {
            messages = new ArrayList<PersonalMessage>();
            ProgramState.mainBanners = null;
            needsReload = true;
        }
        ChatFlags.setListShowing(true);
        visible = true;
        // Loads when a reload is pending and the view exists. Otherwise it only redraws cached
        // rows, and only after a successful load.
        if (needsReload && viewReady) {
            needsReload = false;
            refreshList(false);
        } else if (viewReady) {
            loading = false;
            if (hasLoaded) {
                if (messages.size() == 0) {
                    loadFooter.showNoData("暂无私信", R.drawable.no_msg, true);
                } else {
                    adapter.setItems(messages);
                    adapter.notifyDataSetChanged();
                    if (messages.size() < 20) {
                        loadFooter.hideFinish();
                    }
                }
            }
        }
    }

    /**
     * Does nothing until onViewCreated has run. A next-page request sends the id of the last row
     * held as its cursor; a refresh or an empty list sends 0. For example, a list ending at id 812
     * sends last_msg_personal_id=812 with limit 20.
     */
    public void loadMessages(final boolean refresh) {
        if (viewReady) {
            // responses of superseded requests are ignored unless refreshing
            final long requestTime = lastLoadRequest = System.currentTimeMillis();
            HashMap<String, String> params = new HashMap<String, String>();
            if (!refresh && messages.size() != 0) {
                params.put("last_msg_personal_id", String.valueOf(messages.get(messages.size() - 1).personalId));
            } else {
                params.put("last_msg_personal_id", String.valueOf(0));
            }
            params.put("limit", String.valueOf(20));
            params.put("uid", AccountManager.getInstance().getUid());
            ApiClient.getInstance().sendRequest(1503, params, new JsonResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // A refresh reply is always accepted. A paging reply is accepted only if no
                    // newer request has started and onRefresh has not voided it.
                    if (refresh || requestTime == lastLoadRequest) {
                        if (handler != null) {
                            handler.obtainMessage(4).sendToTarget();
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    if (refresh || requestTime == lastLoadRequest) {
                        try {
                            if (response.getInt("error") == 0) {
                                JSONArray data = response.getJSONArray("data");
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(3);
                                    // The list is parsed on the callback thread. arg1 stays 0 for
                                    // a next page, so case 3 appends.
                                    msg.obj = PersonalMessage.parseList(data);

                                    if (refresh) {
                                        msg.arg1 = 1;
                                    }
                                    msg.sendToTarget();
                                }
                            } else {
                                if (handler != null) {
                                    handler.obtainMessage(4).sendToTarget();
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());
                            if (handler != null) {
                                handler.obtainMessage(4).sendToTarget();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        ChatFlags.setListShowing(false);
        visible = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_click_try_again_error:
                // A retry reloads as a refresh, so a stale partial list is replaced, not extended.
                loadFooter.showDefaultLoading(getActivity());
                loadMessages(true);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_list_page, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ChatFlags.setListShowing(false);
        rootView = null;
        adapter.clearHandler();
        HandlerUtils.removeAllMessages(handler);
        handler = null;
        viewReady = false;
        LoadingDialog.dismissLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatFlags.setListShowing(false);
    }

    @Override
    public void onRefresh() {
        if (loading) {
            lastLoadRequest = 0;
            loadFooter.showDefaultLoading(getActivity());
        }
        noMoreData = false;
        refreshList(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows each time the page resumes.
        ChatFlags.setListShowing(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new MessageHandler(this);
        initViews();
        adapter.setHandler(handler);
        noMoreData = false;
        loading = true;
        viewReady = true;
        // If refresh() has already made the page visible and a reload is pending, the first load
        // starts here.
        if (visible && needsReload) {
            needsReload = false;
            refreshList(false);
        }
        // "notification" is the name of Android's notification service. Both push notifications
        // are cancelled, and the chat unread count is cleared now that the list is open.
        NotificationManager manager = (NotificationManager) getActivity().getSystemService("notification");
        manager.cancel(PushManager.notifyIdNormal);
        manager.cancel(PushManager.notifyIdBase);
        UnreadManager.getInstance().clearChatUnread();
    }
}
