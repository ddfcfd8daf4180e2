/*
 * Runs a screen of contact slots where calling each contact once a week earns a rice reward from
 * the server. onCreate loads the slots from ContactStore, and list rows drive the page by posting
 * messages to ChatHandler, which dials, opens the system contact picker, deletes rows or settles a
 * finished call. A contact returned to onActivityResult passes through checkDuplicateAndAdd,
 * setPendingContact and addContact into the slot saved in selectedIndex. When onResume finds a
 * valid CallRecord it posts MSG_CALL_DOWN; the handler marks the DOING contact FINISH, and
 * requestReward's reply comes back as MSG_REWARD_SUCCESS or MSG_REFRESH_LIST. After each state
 * change, refreshList saves the slots and redraws the header.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.ricechat.contact.CallRecord;
import com.dalmetia.ricedonate.fetchrice.ricechat.contact.Contact;
import com.dalmetia.ricedonate.fetchrice.ricechat.contact.ContactStore;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.storage.PrefsStore;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.main.page.FetchRicePage;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RiceChatPage extends MBaseActivity {

    /**
     * Rewards counted this week, or -1 while unknown; fetchWeeklyCount fills it from
     * this_week_num, and updateHeader falls back to ContactStore.countContacted while it is still
     * -1.
     */
    private int weeklyCount = -1;

    private static final int MSG_REWARD_SUCCESS = 5;
    private static final int MSG_REFRESH_LIST = 6;
    /**
     * arg1 carries the row and arg2 a sub-code: 4 dials, 5 opens the picker, 7 asks to delete, 11
     * clears the answered flags.
     */
    private static final int MSG_CALL_UP = 29;
    private static final int MSG_CALL_DOWN = 30;
    private static final int MSG_PICK_CONTACT   = 31;


    /**
     * Null before onCreate and after onDestroy; the network callbacks check it before posting, so
     * replies that arrive after the page is gone are dropped.
     */
    Handler handler = null;
    private ContactStore contactStore;
    private CallRecord callState;
    private SwipeListView listView;
    private Button backButton;
    private RiceChatAdapter adapter;
    private View headerView;
    private TextView headerTitle;
    private TextView headerContent;
    private List<Contact> contacts;
    private String pendingName;
    private String pendingPhone;
    /**
     * Slot that the next picked contact fills; it is set before the picker starts, and
     * setPendingContact ignores any value outside 0..5.
     */
    private int selectedIndex;
    private PrefsStore preferences;
    private String firstEnterFlag;
    /**
     * Goes from empty to "1" on the first add and to "2" on the second, and only that second step
     * shows FirstChatDialog.
     */
    private String firstAddFlag;
    private String firstTaskFlag;
    private PopupWindow popupWindow;
    private RiceAlertDialog alertDialog = null;
    /**
     * Static, so the guard is shared by every instance of the page; it stops a second reward
     * request while one is pending and is cleared in both response callbacks.
     */
    private static boolean reconnecting = false;
    /**
     * Static guard for fetchRiceSummary, so header redraws do not stack summary requests; both
     * callbacks clear it.
     */
    private static boolean fetchingSummary = false;

    /**
     * Shown when settling a reward fails; "connect" keeps the contact in FINISH and resends,
     * while "cancel" marks it GAINED, which gives up the reward for that contact.
     */
    private void showRetryDialog(final int index) {
        DialogInterface.OnClickListener connectListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoadingDialog.showLoading(RiceChatPage.this);
                dialog.dismiss();
                // Set back to FINISH because MSG_REWARD_SUCCESS only turns a FINISH contact into
                // GAINED, and the resent request needs that state to be credited.
                contacts.get(index).state = Contact.ContactState.FINISH;
                refreshList();
                requestReward(index);
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contacts.get(index).state = Contact.ContactState.GAINED;
                refreshList();
            }
        };
        if (this == null || isFinishing()) {
            return;
        }
        // A retry dialog that is still showing is replaced, so a second failure shows one dialog
        // rather than two.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        alertDialog = new RiceAlertDialog.Builder(RiceChatPage.this).setTitle("网络连接失败")
                .setMessage("网络连接失败").setPositiveButton("连接", connectListener)
                .setNegativeButton("取消", cancelListener).create();
        alertDialog.show();
    }

    /**
     * Records the call time and saves FINISH before the server is asked, so the finished state is
     * already stored if the page dies before the reward reply.
     */
    private void finishContact(int i, long time) {
        Contact contact = this.contacts.get(i);
        contact.lastCallTime = time;
        contact.state = Contact.ContactState.FINISH;
        this.contactStore.save(contacts);
        rewardAfterFinish(i);
    }

    private void setPendingContact(String name, String phone) {
        // Out-of-range slots are dropped silently, without touching the list or the popup.
        if (selectedIndex < 0 || selectedIndex >= 6) {
            return;
        }
        pendingName = name;
        pendingPhone = phone;
        addContact();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Fills slot selectedIndex with pendingName and pendingPhone; the slot is read before the list
     * may grow, and while fewer than six entries exist ContactStore.addContact is called on the
     * list first.
     */
    private void addContact() {
        Contact contact = contacts.get(selectedIndex);
        if (contacts.size() < 6) {
            contactStore.addContact(contacts);
        }
        contact.begin(pendingName, pendingPhone);

        // The last entry may have changed, so the swipeable row count is recomputed before the
        // redraw.
        updateSwipeMax();
        // refreshStates reports whether any state changed; the list is saved only then, and
        // refreshList saves again afterwards.
        if (contactStore.refreshStates(contacts)) {
            contactStore.save(contacts);
        }
        refreshList();
        findViewById(R.id.rl_menu).setVisibility(View.INVISIBLE);

        // First add only records "1"; the second add records "2" and shows the intro dialog; later
        // adds do nothing here.
        if (TextUtils.isEmpty(firstAddFlag)) {
            firstAddFlag = "1";
            preferences.putString("contact_first_add", firstAddFlag);
        } else if (firstAddFlag.equals("1")){
            firstAddFlag = "2";
            preferences.putString("contact_first_add", firstAddFlag);
            FirstChatDialog dialog = new FirstChatDialog(this);
            dialog.show();
        }
    }

    /**
     * Code 1 means no display name was read, code 2 means the contact has no phone numbers, and
     * any other code, such as 0 when the picker returned no URI, gets the generic toast.
     */
    private void showPickError(int errorCode) {
        if (errorCode == 1) {
            ToastUtil.showMessage("请检查读取联系人权限是否为米公益打开");
        } else if (errorCode == 2) {
            new RiceAlertDialog.Builder(this).setTitle("添加失败").setMessage("联系人不能为空")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }}).create().show();
        } else {
            ToastUtil.showMessage("联系人数据错误");
        }
    }

    private void checkDuplicateAndAdd(final String contactName, String phone) {
        // strip separators and the +86 country prefix before comparing numbers
        String filterPhone = phone.replace("-", "").replace("+86", "").replace("+", "").replace(" ", "");
        Iterator<Contact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            // The state test comes first, so the phone of a slot without data is never read; only
            // filled slots count as duplicates.
            if (contact.state != Contact.ContactState.NO_DATA && contact.phone.equals(filterPhone)) {
                new RiceAlertDialog.Builder(this).setTitle("添加失败").setMessage("不能添加相同号码")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }}).create().show();
                return;
            }
        }
        // No match was found, so the filtered number goes on to fill the selected slot.
        setPendingContact(contactName, filterPhone);
    }

    private void initViews() {
        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving is refused while a MSG_CALL_DOWN is queued, since destroying the page
                // removes that message and the call would never be settled.
                if (handler.hasMessages(MSG_CALL_DOWN)) {
                    ToastUtil.showMessage("请不要退出，正在结算进度");
                } else {
                    exitPage();
                }
            }
        });
        ((TextView)findViewById(R.id.title)).setText("米聊聊");

        findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFaq();
            }
        });

        listView = (SwipeListView)findViewById(R.id.listview);
        // The adapter gets the width of the swipe-revealed right view from the list so its rows
        // match the list's swipe distance.
        this.adapter = new RiceChatAdapter(this, listView.getRightViewWidth(), new RiceChatAdapter.Callback() {});
        this.adapter.setContacts(this.contacts);

        headerView = getLayoutInflater().inflate(R.layout.chat_head, null);
        headerTitle = (TextView)this.headerView.findViewById(R.id.tv_chat_title);
        headerContent = (TextView)this.headerView.findViewById(R.id.tv_chat_content);
        // The header is added before setAdapter, the order that older ListView versions require.
        listView.addHeaderView(this.headerView);
        updateHeader();

        listView.setAdapter(this.adapter);
        // Runs last because it needs both listView and the loaded contacts.
        updateSwipeMax();
    }

    private void removeContact(int index) {
        // When the list holds six or more entries and the sixth holds data,
        // ContactStore.addContact is called before the removal; resetSwipe then closes any open
        // row before the indices shift.
        if (contacts.size() >= 6) {
            if (contacts.get(5).state != Contact.ContactState.NO_DATA) {
                contactStore.addContact(contacts);
            }
        }
        listView.resetSwipe();
        contacts.remove(index);
        updateSwipeMax();
        refreshList();
    }

    /**
     * Chooses the header text from weeklyCount and the contact states, with 250 rice per contact;
     * for example, a weeklyCount of 6 shows 1500.
     */
    private void updateHeader() {
        if (6 == this.weeklyCount) {
            headerTitle.setText("所有亲友都收到你的爱！");
            fetchRiceSummary();
            headerContent.setText("已获得全部大米 " + (this.weeklyCount * 250) + " 粒");
        } else if (ContactStore.countFinished(this) + ContactStore.countContacted(this) == 0) {
            headerTitle.setText("快去添加联系人吧！");
            headerContent.setText("每周联系一次亲友即可赚取大米");
        } else {
            int countDoing = ContactStore.countDoing(contacts);
            if (countDoing == 0) {
                headerTitle.setText("所有亲友都收到你的爱！");
                fetchRiceSummary();
                // Filled from storage only while the server count is unknown, so a later
                // fetchWeeklyCount result takes priority.
                if (this.weeklyCount == -1) {
                    this.weeklyCount = ContactStore.countContacted(this);
                }
                headerContent.setText("已获得全部大米 " + (this.weeklyCount * 250) + " 粒");
            } else {
                // Caps the count at the calls still rewardable this week: with weeklyCount 4 and 3
                // DOING contacts, the header shows 2 and 500; while weeklyCount is -1 the cap is
                // 7.
                if (countDoing > 6 - this.weeklyCount) {
                    countDoing = 6 - this.weeklyCount;
                }
                headerTitle.setText("本周还需联系 " + countDoing + " 位亲友");
                headerContent.setText("周日前拨打电话可获得 " + (countDoing * 250) + " 大米");
            }
        }
        // Special users always get this content line, which replaces whatever text the branches
        // above set.
        if (AccountManager.getInstance().isSpecialUser()) {
            headerContent.setText("注册后获得的米粒更多哦！");
        }
    }

    /**
     * Holds the page weakly and ignores every message once that reference is cleared.
     */
    private class ChatHandler extends Handler {

        private WeakReference<RiceChatPage> pageRef;

        ChatHandler(RiceChatPage page) {
            this.pageRef = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            RiceChatPage riceChatPage = this.pageRef.get();
            if (riceChatPage != null) {
                Dialog dialog;
                Contact contact;
                Intent intent;
                DialogInterface.OnClickListener removeListener;
                switch (msg.what) {
                    case MSG_CALL_UP:
                        contact = contacts.get(msg.arg1);
                        switch (msg.arg2) {
                            // Stores the call in callState so that onResume can post MSG_CALL_DOWN
                            // when the user returns from the call.
                            case 4:
                                ToastUtil.showMessage("呼出电话到 " + contact.name);
                                callState.dial(msg.arg1, contact.name, contact.phone, riceChatPage);
                                listView.resetSwipe();
                                return;
                            case 5:
                                ToastUtil.showMessage("请选择联系人");
                                // Saved before the picker starts; request code 1 is the one
                                // onActivityResult handles.
                                selectedIndex = msg.arg1;
                                intent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
                                startActivityForResult(intent, 1);
                                return;
                            case 7:
                                // Copied into a final local so the delete listener removes the row
                                // that was tapped.
                                final int index = msg.arg1;
                                removeListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeContact(index);
                                    }
                                };
                                dialog = new RiceAlertDialog.Builder(riceChatPage).setTitle("删除")
                                        .setMessage("确认删除此联系人？").setPositiveButton("确定", removeListener)
                                        .setNegativeButton("取消", null).create();
                                dialog.show();
                                return;
                            case 11:
                                clearSwipeStates();
                                return;
                            default:
                                return;
                        }
                    // arg1 is the row and arg2 the rice the server granted; only a contact still
                    // in FINISH becomes GAINED, so a row changed in the meantime is left alone.
                    case MSG_REWARD_SUCCESS:
                        LoadingDialog.dismissLoading();
                        if (contacts.get(msg.arg1).state == Contact.ContactState.FINISH) {
                            contacts.get(msg.arg1).state = Contact.ContactState.GAINED;
                            refreshList();
                        }
                        // Only the first reward gets the first-task toast, with text chosen by
                        // user level and special status; the flag is then saved so later rewards
                        // skip this branch.
                        if (TextUtils.isEmpty(firstTaskFlag)) {
                            String giftRice = "完成了第一次米聊聊，获得250大米！";
                            if (AccountManager.getInstance().getLevel() >= 4) {
                                giftRice = "完成了第一次米聊聊，获得250大米！";
                            } else if (AccountManager.getInstance().isSpecialUser()) {
                                giftRice = "获得20大米，登录后每次获得250大米";
                            }
                            firstTaskFlag = "1";
                            preferences.putString("contact_first_task", firstTaskFlag);
                            ToastUtil.showToast(giftRice, true);
                        } else if (AccountManager.getInstance().isSpecialUser()) {
                            ToastUtil.showToast("获得20大米，登录后每次获250米", true);
                        } else {
                            ToastUtil.showToast("获得 " + msg.arg2 + "粒大米", true);
                        }
                        // weeklyCount still holds the count from before this reward, so 5 means
                        // this reward was the sixth; fetchWeeklyCount then reloads the count from
                        // the server.
                        if (weeklyCount == 5) {
                            showSixCompleteDialog();
                        }
                        fetchWeeklyCount();
                        ProgramState.reset();
                        PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
                        // Stores the current time under back_long_time so later checks can measure
                        // from this reward.
                        PrefsUtil.putLong2("wake_up_silence", "back_long_time", System.currentTimeMillis());
                        return;
                    // arg1 is the server error code, or 0 after a network failure or parse error
                    // because those messages never set it; arg2 is the row.
                    case MSG_REFRESH_LIST:
                        LoadingDialog.dismissLoading();
                        refreshList();
                        // Codes 9002 and 9003 show an alert and mark the contact GAINED, so no
                        // retry is offered; every other code leads to the retry dialog.
                        if (msg.arg1 == 9002) {
                            new RiceAlertDialog.Builder(riceChatPage).setTitle("无法赚米")
                                    .setMessage("你本周的 6 次赚大米机会已用尽")
                                    .setPositiveButton("确定", (DialogInterface.OnClickListener) null).create().show();
                            contact = contacts.get(msg.arg2);
                            if (contact.state == Contact.ContactState.FINISH) {
                                contact.state = Contact.ContactState.GAINED;
                                refreshList();
                            }
                            return;
                        }
                        if (msg.arg1 == 9003) {
                            new RiceAlertDialog.Builder(riceChatPage).setTitle("米聊聊停用")
                                    .setMessage("你已经用游客身份使用过多米聊聊，请注册登陆后再使用")
                                    .setPositiveButton("确定", (DialogInterface.OnClickListener) null).create().show();
                            contact = contacts.get(msg.arg2);
                            if (contact.state == Contact.ContactState.FINISH) {
                                contact.state = Contact.ContactState.GAINED;
                                refreshList();
                            }
                            return;
                        }
                        showRetryDialog(msg.arg2);
                        return;
                    case MSG_CALL_DOWN:
                        contact = contacts.get(callState.position);
                        // Credits the call only if the recorded slot still holds the same name and
                        // phone, and only a DOING contact moves to FINISH; callState is reset in
                        // every case so each call is settled once.
                        if (contact.state != Contact.ContactState.NO_DATA && contact.name.equals(callState.name) && contact.phone.equals(callState.phone)) {
                            if (contact.state == Contact.ContactState.DOING) {
                                finishContact(callState.position, callState.callTime);
                            }
                        } else {
                            ToastUtil.showMessage("通话结果已失效");
                        }
                        callState.reset();
                        return;
                    case MSG_PICK_CONTACT:
                        // Refills the slot with its own name and phone, which skips
                        // checkDuplicateAndAdd and goes straight into addContact.
                        selectedIndex = msg.arg1;
                        contact = contacts.get(msg.arg1);
                        setPendingContact(contact.name, contact.phone);
                        listView.resetSwipe();
                        return;
                }
            }
        }
    }
    private void openFaq(){
        Intent intent = new Intent(this, FaqWebViewActivity.class);
        // The page to load is passed as a key under url_name rather than as an address.
        intent.putExtra("url_name", "faq_chat_url");
        startActivity(intent);
    }
    /**
     * Only delegates, so any call that finishes a contact asks for the reward at once.
     */
    private void rewardAfterFinish(final int index) {
        requestReward(index);
    }

    /**
     * Asks the server to settle a reward for the user; error 0 posts MSG_REWARD_SUCCESS with the
     * row and rice count, a non-zero error posts MSG_REFRESH_LIST with that code, and a failure or
     * unreadable reply posts MSG_REFRESH_LIST with code 0, which leads to the retry dialog.
     */
    private void requestReward(final int index) {
        if (reconnecting) {
            ToastUtil.showMessage("正在重连中...");
            return;
        }
        // Set before sending and cleared first thing in both callbacks, so a retry started from
        // the dialog is not blocked; the loading dialog is closed by the handler cases.
        reconnecting = true;
        LoadingDialog.showLoading(this);
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(404, requestParams, new JsonResponseHandler() {
            @Override
            public void onRequestFailed(int httpStatusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onRequestFailed(httpStatusCode, headers, throwable, errorResponse);
                reconnecting = false;
                if (handler != null) {
                    Message message = handler.obtainMessage(MSG_REFRESH_LIST);
                    message.arg2 = index;
                    message.sendToTarget();
                }
                Log.i("lihua", "Track 33333 Fail");
            }

            @Override
            public void onRequestSucceeded(int httpStatusCode, Header[] headers, JSONObject response) {
                super.onRequestSucceeded(httpStatusCode, headers, response);
                reconnecting = false;
                try {
                    int errorCode = response.getInt("error");
                    if (errorCode == 0) {
                        int riceCount = response.getJSONObject("data").getInt("rice");
                        if (handler != null) {
                            Message message = handler.obtainMessage(MSG_REWARD_SUCCESS);
                            message.arg1 = index;
                            message.arg2 = riceCount;
                            message.sendToTarget();
                        }
                        DialogManager.getInstance().handleResponse(response);
                        Log.i("lihua", "Track Share Success data:" + response);
                        return;
                    }
                    if (handler != null) {
                        Message message = handler.obtainMessage(MSG_REFRESH_LIST);
                        message.arg1 = errorCode;
                        message.arg2 = index;
                        message.sendToTarget();
                    }
                    Log.i("lihua", "Track 11111 Fail");
                } catch (Exception e) {
                    if (handler != null) {
                        Message message = handler.obtainMessage(MSG_REFRESH_LIST);
                        message.arg2 = index;
                        message.sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * Redraws, saves, then recomputes the header; the header reads contact states, so it must run
     * after the list has changed.
     */
    private void refreshList() {
        this.adapter.notifyDataSetChanged();
        this.contactStore.save(contacts);
        updateHeader();
    }

    private void showAddCancelled() {
        ToastUtil.showMessage("联系人添加取消");
    }

    private void clearSwipeStates() {
        Iterator<Contact> iterator = this.contacts.iterator();
        while (iterator.hasNext()) {
            // Clears answered on every contact; refreshList then saves the cleared flags.
            iterator.next().answered = false;
        }
        refreshList();
    }

    private void updateSwipeMax() {
        // An empty last slot is the add placeholder and is not made swipeable: 4 entries with an
        // empty last allow 3 swipeable rows. Expects at least one entry.
        if (contacts.get(contacts.size() - 1).state == Contact.ContactState.NO_DATA) {
            this.listView.setViewSwipeMaxNum(contacts.size() - 1);
        } else {
            this.listView.setViewSwipeMaxNum(contacts.size());
        }
    }

    private void showSixCompleteDialog() {
        new RiceAlertDialog.Builder(this).setTitle("恭喜完成").setMessage("本周已经打完了所有6个电话").setIconRes(R.drawable.dialog_chat_six).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }}).create().show();
    }

    private void fetchWeeklyCount() {
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("uid", AccountManager.getInstance().getUid());
        // On error 0 it updates weeklyCount and the header, but only while the page still has its
        // handler; any failure leaves weeklyCount as it was.
        ApiClient.getInstance().sendRequest(508, requestParams, new JsonResponseHandler() {
            @Override
            public void onRequestFailed(int httpStatusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onRequestFailed(httpStatusCode, headers, throwable, errorResponse);
                Log.i("lihua", "Track 33333 Fail");
            }

            @Override
            public void onRequestSucceeded(int httpStatusCode, Header[] headers, JSONObject response) {
                super.onRequestSucceeded(httpStatusCode, headers, response);
                try {
                    if (response.getInt("error") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        if (handler != null) {
                            weeklyCount = data.getInt("this_week_num");
                            updateHeader();
                        }
                        Log.i("lihua", "Track Share Success data:" + response);
                        return;
                    }
                    Log.i("lihua", "Track 11111 Fail");
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }

    private void fetchRiceSummary() {
        if (fetchingSummary) {
            return;
        }
        fetchingSummary = true;
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("uid", AccountManager.getInstance().getUid());
        // The reply is only logged; the request runs whenever updateHeader reaches an all-done
        // branch and no earlier request is pending.
        ApiClient.getInstance().sendRequest(1308, requestParams, new JsonResponseHandler() {
            @Override
            public void onRequestFailed(int httpStatusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onRequestFailed(httpStatusCode, headers, throwable, errorResponse);
                fetchingSummary = false;
                Log.i("lihua", "Track 33333 Fail");
            }

            @Override
            public void onRequestSucceeded(int httpStatusCode, Header[] headers, JSONObject response) {
                super.onRequestSucceeded(httpStatusCode, headers, response);
                fetchingSummary = false;
                try {
                    if (response.getInt("error") == 0) {
                        if (handler != null) {
                        }
                        Log.i("lihua", "Track Share Success data:" + response);
                    } else {
                        Log.i("lihua", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }



    private void exitPage() {
        // Unless the navigator reuses the existing task, FetchRicePage is started so there is a
        // screen to return to after this one finishes.
        if (!MainNavigator.fetchReuseTask) {
            Intent intent = new Intent(this, FetchRicePage.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<String> phoneList;
        Uri contactData;
        String selectPhone;
        switch (requestCode) {
            case 1:
                // -1 is Activity.RESULT_OK; any other result means the picker was closed without
                // choosing.
                if (resultCode != -1) {
                    showAddCancelled();
                    return;
                }
                contactData = data.getData();
                if (contactData == null) {
                    showPickError(0);
                    return;
                }
                String name = "";
                Cursor c = null;
                try {
                    // A failed query is logged and leaves name empty, which then shows error 1.
                    c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        name = c.getString(c.getColumnIndexOrThrow("display_name"));
                    } else {
                        name = "";
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                if (TextUtils.isEmpty(name)) {
                    showPickError(1);
                    return;
                }
                phoneList = new ArrayList<>();
                try {
                    // The picked URI ends in the contact id; every Phone row with that contact_id
                    // is read, and its data1 column is the number.
                    String contactId = contactData.getLastPathSegment();
                    c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=?", new String[]{contactId}, null);
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            phoneList.add(c.getString(c.getColumnIndex("data1")));
                            c.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // Several numbers let the user choose one, a single number is used directly, and
                // no numbers shows error 2; each chosen number still goes through the duplicate
                // check.
                if (phoneList.size() > 1) {
                    final CharSequence[] finalItems = phoneList.toArray(new String[phoneList.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("选择一个号码");
                    final String contactName = name;
                    builder.setItems(finalItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String selected = finalItems[which].toString();
                            checkDuplicateAndAdd(contactName, selected);
                        }
                    });
                    builder.create().show();
                    return;
                } else if (phoneList.size() == 1) {
                    selectPhone = phoneList.get(0);
                    checkDuplicateAndAdd(name, selectPhone);
                    return;
                } else {
                    showPickError(2);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // Same guard as the back button: a queued MSG_CALL_DOWN blocks leaving; otherwise exitPage
        // already calls finish before the default back handling runs.
        if (handler.hasMessages(MSG_CALL_DOWN)) {
            ToastUtil.showMessage("请不要退出，正在结算进度");
        } else {
            exitPage();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ricechat_contact_page);
        preferences = new PrefsStore(this);
        // The three first-time flags are read once here and written back to preferences as they
        // advance.
        firstEnterFlag = preferences.getString("contact_first_enter");
        firstAddFlag = preferences.getString("contact_first_add");
        firstTaskFlag = preferences.getString("contact_first_task");
        contactStore = new ContactStore(this);
        callState = new CallRecord();
        // Contacts must be loaded before initViews, because the adapter and updateSwipeMax read
        // them.
        contacts = contactStore.loadContacts();


        handler = new ChatHandler(this);
        initViews();
        // The handler exists before the adapter gets it, so rows can post messages as soon as they
        // are drawn.
        adapter.setHandler(handler);

        if (TextUtils.isEmpty(firstEnterFlag)) {
            firstEnterFlag = "1";
            preferences.putString("contact_first_enter", firstEnterFlag);
        }
        // Clears the navigator's pending-exit flag, then requests the weekly count from the
        // server.
        MainNavigator.homeExitPending = false;
        fetchWeeklyCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.clearHandler();
        this.contactStore.release();
        // Queued messages are removed and the handler is nulled, so network callbacks that arrive
        // later stop posting to this page.
        HandlerUtils.removeAllMessages(this.handler);
        handler = null;
        LoadingDialog.dismissLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoadingDialog.dismissLoading();
        // Stored states may have changed while the page was hidden; they are saved and redrawn
        // only if refreshStates reports a change.
        if (contactStore.refreshStates(contacts)) {
            contactStore.save(contacts);
            refreshList();
        }
        // a call placed from this page has ended and waits for settlement
        if (callState.isValid()) {
            // The handler reads the slot from callState.position, so arg1 here is not used.
            Message message = handler.obtainMessage(MSG_CALL_DOWN);
            message.arg1 = 0;
            message.sendToTarget();
        }
        LoadingDialog.dismissLoading();
    }

    public class CloseDialog extends Dialog {
        protected CloseDialog() {
            super(null);
        }
    }

    public class ExitDialog extends Dialog {
        /**
         * Page that the ExitDialog click listeners finish or post messages to.
         */
        RiceChatPage page;
        protected ExitDialog() {
            super(null);
        }
    }

    /**
     * Full-screen intro shown on the second contact add; tapping anywhere on its root view
     * dismisses it.
     */
    public class FirstChatDialog extends Dialog {
        public FirstChatDialog(Context context) {
            super(context, R.style.ChatFirstDialog);
            setContentView(R.layout.chat_first_scroll);
            findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

}
