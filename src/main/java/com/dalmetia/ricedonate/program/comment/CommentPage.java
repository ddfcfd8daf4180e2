/*
 * Activity that shows a paged discussion thread for one banner, one dynamic or one project, and
 * posts new comments or replies to that thread. onCreate reads the id from the intent, wires the
 * list, footer and input field, then starts the first page load. Later pages come from the footer
 * click or loadMore, and pull-to-refresh reloads from offset 0. Every network call goes through
 * RequestManager with a callback object built around this page, and each load or submit also
 * passes its request timestamp into the callback. The loading and finished flags gate further page
 * requests. Tapping a row fills the input with a reply prefix and records replyTarget; the send
 * path strips that prefix and adds reply_id and reply_uid.
 */
package com.dalmetia.ricedonate.program.comment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.swip.MSwipeRefreshLayout;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.listener.ActionListener;
import com.dalmetia.ricedonate.program.model.FooterLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentPage extends MBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, ActionListener {
    CommentAdapter adapter;
    /**
     * At most one of bannerId, dynamicId and projectId is read from the intent. loadComments and
     * the send path test them in the same order: banner first, then dynamic, then project.
     */
    private int bannerId;
    private int dynamicId;
    View focusView;
    FooterLoader footerController;
    EditText inputEdit;
    ListView listView;
    private LoadingDialog progressDialog;
    int projectId;
    /**
     * Comment being replied to, or null for a top-level comment. onItemClick sets it, the send
     * path reads it and clearReplyTarget drops it.
     */
    CommentItem replyTarget;
    MSwipeRefreshLayout swipeLayout;
    /**
     * Loaded comments in display order. The list is handed to the adapter in onCreate, and its
     * size is the start offset for the next page.
     */
    List comments = new ArrayList();
    Handler handler = null;
    /**
     * Set by markFinished and cleared by onRefresh. While it is set, a footer tap does not request
     * another page.
     */
    boolean finished = false;
    /**
     * True while a page request is running. finishLoading clears it.
     */
    boolean loading = false;
    int page = 0;
    /**
     * Times at which the latest page request and the latest user-info request were issued. Each is
     * also handed to its callback.
     */
    long lastRequestTime;
    long lastSubmitTime;

    /**
     * The dialog is created lazily and reused until dismissProgressDialog drops it. A null
     * listener leaves whatever cancel listener the dialog already has.
     */
    private void showProgressDialog(DialogInterface.OnCancelListener onCancelListener) {
        if (this.progressDialog == null) {
            this.progressDialog = LoadingDialog.create(this);
        }
        if (onCancelListener != null) {
            this.progressDialog.setOnCancelListener(onCancelListener);
        }
        this.progressDialog.show();
    }

    void saveLastCommentTime(long time) {
        // The preferences file name includes the project id, so each project keeps its own value.
        // Mode 0 is private, and commit writes synchronously.
        getSharedPreferences("last_comment_time_" + this.projectId, 0).edit().putLong("last_comment_time", time).commit();
    }

    // Shows a cancellable dialog and requests the data of the given user.
    void requestUserInfo(String uid) {
        showProgressDialog(new UserInfoCancelListener(this));
        // The submit time is stamped here and copied into the callback together with the request.
        this.lastSubmitTime = System.currentTimeMillis();
        long requestTime = this.lastSubmitTime;
        Map hashMap = new HashMap();
        hashMap.put("uid", uid);
        // my_uid is added only when the account manager reports a logged-in user.
        if (AccountManager.getInstance().isLoggedIn()) {
            hashMap.put("my_uid", AccountManager.getInstance().getUid());
        }
        RequestManager.getInstance().request(36, hashMap, new UserInfoCallback(this, requestTime));
    }

    /**
     * Requests one page of up to 10 comments. A refresh asks for start 0; paging uses the current
     * list size, so with 20 comments loaded the request carries start 20 and limit 10. The id
     * chosen in onCreate picks the request code, the id key and the callback. Each callback is
     * told whether this was a refresh and when the request was issued.
     */
    private void loadComments(boolean refresh) {
        this.loading = true;
        this.footerController.hideRetry();
        this.footerController.hideFinish();
        // During a refresh the swipe layout shows the progress, so the footer spinner appears only
        // when paging.
        if (!refresh) {
            this.footerController.showLoading(this);
        }
        if (this.bannerId != 0) {
            this.lastRequestTime = System.currentTimeMillis();
            Map hashMap = new HashMap();
            if (refresh) {
                hashMap.put("start", String.valueOf(0));
            } else {
                hashMap.put("start", String.valueOf(this.comments.size()));
            }
            hashMap.put("uid", AccountManager.getInstance().getUid());
            hashMap.put("limit", String.valueOf(10));
            hashMap.put("banner_id", String.valueOf(this.bannerId));
            RequestManager.getInstance().request(112, hashMap, new BannerLoadCallback(this, refresh, this.lastRequestTime));
        } else if (this.dynamicId != 0) {
            this.lastRequestTime = System.currentTimeMillis();
            Map hashMap2 = new HashMap();
            if (refresh) {
                hashMap2.put("start", String.valueOf(0));
            } else {
                hashMap2.put("start", String.valueOf(this.comments.size()));
            }
            hashMap2.put("uid", AccountManager.getInstance().getUid());
            hashMap2.put("limit", String.valueOf(10));
            hashMap2.put("dynamic_id", String.valueOf(this.dynamicId));
            RequestManager.getInstance().request(114, hashMap2, new DynamicLoadCallback(this, refresh, this.lastRequestTime));
        } else {
            this.lastRequestTime = System.currentTimeMillis();
            Map hashMap3 = new HashMap();
            if (refresh) {
                hashMap3.put("start", String.valueOf(0));
            } else {
                hashMap3.put("start", String.valueOf(this.comments.size()));
            }
            hashMap3.put("uid", AccountManager.getInstance().getUid());
            hashMap3.put("limit", String.valueOf(10));
            hashMap3.put("project_id", String.valueOf(this.projectId));
            RequestManager.getInstance().request(7, hashMap3, new ProjectLoadCallback(this, refresh, this.lastRequestTime));
        }
    }

    /**
     * Only a dialog that is showing gets dismissed and dropped. A dialog that was created but is
     * hidden stays for reuse.
     */
    final void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Ends the load state: it clears the flag that blocks footer loads, stops the pull-to-refresh
     * spinner and hides the footer spinner.
     */
    void finishLoading() {
        this.loading = false;
        this.swipeLayout.setRefreshing(false);
        this.footerController.hideLoading();
    }

    /**
     * Hides the keyboard using the input field's window token.
     */
    private void hideSoftInput() {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(this.inputEdit.getWindowToken(), 0);
    }

    void markFinished() {
        this.finished = true;
    }

    void clearReplyTarget() {
        this.replyTarget = null;
    }

    /**
     * Both this method and dimSendButton only recolor the tv_send label. Neither enables nor
     * disables the label.
     */
    void highlightSendButton() {
        ((TextView) findViewById(R.id.tv_send)).setTextColor(getResources().getColor(R.color.orange1));
    }

    void dimSendButton() {
        ((TextView) findViewById(R.id.tv_send)).setTextColor(getResources().getColor(R.color.gray9));
    }

    /**
     * Unlike the footer click handler in onCreate, loadMore checks neither finished nor loading
     * before it requests the next page.
     */
    void loadMore() {
        loadComments(false);
    }

    void resetSubmitTime() {
        this.lastSubmitTime = 0L;
    }

    @Override
    public final void hideKeyboard() {
        hideSoftInput();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                hideSoftInput();
                finish();
                return;
            case R.id.tv_send:
                // This is the whole input text, including any reply prefix that onItemClick added.
                String content = this.inputEdit.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    ToastHelper.showToast(this, "请输入评论内容", false);
                    return;
                }
                // The keyboard is hidden and the dialog is shown before the reply text is
                // stripped, so the empty-reply branch below has to dismiss the dialog again.
                hideSoftInput();
                showProgressDialog(null);
                if (this.replyTarget != null) {
                    // Strip the "reply to" prefix; nothing after the colon means empty content.
                    int indexOf = content.indexOf(":");
                    // Only the text after the first colon is kept. In "reply Ann:hi" the colon is
                    // at 9, so substring(10) gives "hi". In "reply Ann:" the colon is at 9, and
                    // 9+1 equals the length 10, so the text becomes empty. With no colon indexOf+1
                    // is 0, which cannot equal the length of non-empty text, so the text is sent
                    // unchanged.
                    if (indexOf != -1 && indexOf + 1 < content.length()) {
                        content = content.substring(indexOf + 1);
                    } else if (indexOf + 1 == content.length()) {
                        content = "";
                    }
                    if (TextUtils.isEmpty(content)) {
                        dismissProgressDialog();
                        ToastHelper.showToast(this, "请输入评论内容", false);
                        return;
                    }
                }
                // The target id picks the request code and the id key in the same banner, dynamic,
                // project order as loadComments. The progress dialog stays on screen after the
                // request is issued.
                Map hashMap;
                String uid;
                if (this.bannerId != 0) {
                    uid = AccountManager.getInstance().getUid();
                    hashMap = new HashMap();
                    hashMap.put("banner_id", String.valueOf(this.bannerId));
                    hashMap.put("uid", uid);
                    hashMap.put("content", content);
                    // reply_id and reply_uid come from the comment chosen in onItemClick and are
                    // sent only for replies.
                    if (this.replyTarget != null) {
                        hashMap.put("reply_id", this.replyTarget.commentId);
                        hashMap.put("reply_uid", this.replyTarget.userId);
                    }
                    RequestManager.getInstance().request(113, hashMap, new BannerSendCallback(this));
                    return;
                } else if (this.dynamicId != 0) {
                    uid = AccountManager.getInstance().getUid();
                    hashMap = new HashMap();
                    hashMap.put("dynamic_id", String.valueOf(this.dynamicId));
                    hashMap.put("uid", uid);
                    hashMap.put("content", content);
                    if (this.replyTarget != null) {
                        hashMap.put("reply_id", this.replyTarget.commentId);
                        hashMap.put("reply_uid", this.replyTarget.userId);
                    }
                    RequestManager.getInstance().request(115, hashMap, new DynamicSendCallback(this));
                    return;
                } else {
                    int id = this.projectId;
                    uid = AccountManager.getInstance().getUid();
                    hashMap = new HashMap();
                    hashMap.put("project_id", String.valueOf(id));
                    hashMap.put("uid", uid);
                    hashMap.put("content", content);
                    if (this.replyTarget != null) {
                        hashMap.put("reply_id", this.replyTarget.commentId);
                        hashMap.put("reply_uid", this.replyTarget.userId);
                    }
                    RequestManager.getInstance().request(8, hashMap, new ProjectSendCallback(this));
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.comment_list_page);
        Intent intent = getIntent();
        try {
            // Extras are checked in order, so only one of the three ids is read even when several
            // are present.
            if (intent.hasExtra("banner_id")) {
                this.bannerId = intent.getIntExtra("banner_id", 0);
            } else if (intent.hasExtra("dynamic_id")) {
                this.dynamicId = intent.getIntExtra("dynamic_id", 0);
            } else {
                this.projectId = intent.getIntExtra("id_intent_key", 0);
                intent.getBooleanExtra("show_go_to_project", false);
            }
            // An intent with no usable id, or with an id of 0, closes the page at once.
            if (this.projectId == 0 && this.bannerId == 0 && this.dynamicId == 0) {
                ToastHelper.showToast(this, "抱歉，详情数据获取失败", false);
                finish();
                return;
            }
            this.handler = new CommentHandler(this, this);
            this.comments.clear();
            this.swipeLayout = (MSwipeRefreshLayout) findViewById(R.id.swipe_layout);
            this.swipeLayout.setOnRefreshListener(this);
            findViewById(R.id.btn_back).setOnClickListener(this);
            ((TextView) findViewById(R.id.title)).setText("0 条讨论");
            // Banner and dynamic threads replace the title with a fixed text. Only project threads
            // keep the initial title that contains 0.
            if (this.bannerId != 0) {
                ((TextView) findViewById(R.id.title)).setText("讨论");
            }
            if (this.dynamicId != 0) {
                ((TextView) findViewById(R.id.title)).setText("讨论");
            }
            findViewById(R.id.tv_send).setOnClickListener(this);
            this.focusView = findViewById(R.id.v_focus_request);
            this.focusView.requestFocus();
            this.inputEdit = (EditText) findViewById(R.id.edit_input);
            this.inputEdit.addTextChangedListener(new InputWatcher(this));
            View inflate = getLayoutInflater().inflate(R.layout.program_list_footer, null);
            this.listView = (ListView) findViewById(R.id.lv_list);
            this.listView.setHeaderDividersEnabled(false);
            this.listView.setFooterDividersEnabled(false);
            // The footer is added before setAdapter, which older ListView versions require.
            this.listView.addFooterView(inflate);
            // 8 is View.GONE, so the finish marker starts out hidden.
            inflate.findViewById(R.id.iv_footer_finish).setVisibility(8);
            inflate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A footer tap loads the next page only when more pages may exist and no load
                    // is running.
                    if (!CommentPage.this.finished && !CommentPage.this.loading) {
                        CommentPage.this.loadComments(false);
                    }
                }
            });
            this.footerController = new FooterLoader(inflate);
            this.adapter = new CommentAdapter(this);
            this.adapter.setData(this.comments);
            this.adapter.setHandler(this.handler);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnScrollListener(new ScrollWatcher(this));
            this.listView.setOnItemClickListener(this);
            // finished is reset and loading is set before the first load. loadComments also sets
            // loading itself.
            this.finished = false;
            this.loading = true;
            loadComments(false);
        } catch (Exception e) {
            Log.e("err", "e:" + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.adapter != null) {
            this.adapter.release();
        }
        // Pending messages with these codes are removed so that none of them is handled after
        // destroy. The field is nulled afterwards.
        if (this.handler != null) {
            this.handler.removeMessages(100002);
            this.handler.removeMessages(0);
            this.handler.removeMessages(1);
            this.handler.removeMessages(2);
            this.handler.removeMessages(3);
            this.handler.removeMessages(4);
            this.handler.removeMessages(5);
        }
        this.handler = null;
        // The dialog is dismissed here so it does not outlive the activity's window.
        dismissProgressDialog();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // The bounds check skips the footer row. With no header views, the footer's position
        // equals comments.size(), and there is no comment at that position.
        if (i >= 0 && i < this.comments.size()) {
            String text = this.inputEdit.getText().toString();
            // A new reply target is taken when none is set, or when the text still ends at the
            // reply colon. For example, in "reply Ann:" the colon is at length-1, so switching is
            // allowed, but "reply Ann:ok" keeps the current target. Empty text also passes,
            // because indexOf returns -1, which equals length-1.
            if (this.replyTarget == null || text.indexOf(":") == text.length() - 1) {
                CommentItem commentItem = (CommentItem) this.comments.get(i);
                this.inputEdit.setText("回复 " + commentItem.userName + ":");
                // Places the cursor after the prefix so that typing continues the reply.
                this.inputEdit.setSelection(this.inputEdit.getText().toString().length());
                this.inputEdit.requestFocus();
                this.replyTarget = commentItem;
                Log.i("comment", "reply:" + commentItem.userName);
                ((InputMethodManager) getSystemService("input_method")).showSoftInput(this.inputEdit, 2);
            }
        }
    }

    @Override
    public void onRefresh() {
        // If a page load is still running, its footer spinner is hidden and lastRequestTime is
        // zeroed. loadComments then stamps a new time for the refresh request.
        if (this.loading) {
            this.lastRequestTime = 0;
            this.footerController.hideLoading();
        }
        // finished is cleared so that paging works again after the reload.
        this.finished = false;
        loadComments(true);
    }
}
