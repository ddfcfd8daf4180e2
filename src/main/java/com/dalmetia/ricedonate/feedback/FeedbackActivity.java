/*
 * Runs a chat-style feedback screen: sent messages and replies are kept as HashMaps in messages
 * and shown through FeedbackAdapter in a list with a banner header. Sending, reply generation and
 * message fetching run on new threads through runnables that receive the activity. The static
 * helpers take the activity as an argument so those runnables and the network callbacks can change
 * its list, send button and loading dialog. onCreate shows a loading dialog and sends request 86;
 * hideLastFeedback later hides the banner's last-feedback row and closes that dialog.
 */
package com.dalmetia.ricedonate.feedback;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.common.ActionListener;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.feedback.data.FeedbackMessageBuilder;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedbackActivity extends MBaseActivity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener,
        ActionListener {

    private Button backButton;

    private TextView sendButton;
    ListView listView;
    private RelativeLayout moreLayout;
    EditText inputEdit;
    RelativeLayout lastFeedbackLayout;
    private LinearLayout headerBanner;
    TextView nameView;
    /**
     * Raw list of HashMap rows; each row uses the keys direction, content, name and portrait, and
     * the adapter renders them.
     */
    ArrayList messages = new ArrayList();
    /**
     * Holds the text read when send is tapped; it is package-visible, so the helpers in this
     * package can read it.
     */
    String content;
    FeedbackAdapter adapter;

    FeedbackMessageBuilder feedbackBuilder = new FeedbackMessageBuilder();

    String text = "";
    String webUrl = "http://www.charity-app.example";

    int retryCount = 0;
    /**
     * Starts a fetch thread only while retryCount is below 3; this class never changes retryCount,
     * so at 3 or above it does nothing.
     */
    final void fetchMessages() {
    	if (retryCount < 3) {
    		new Thread(new FetchMessagesRunnable(this)).start();
    	}
    }
    private LoadingDialog loadingDialog;
    static Handler handler = new Handler();

    /**
     * Appends an outgoing row (direction 1, the account portrait and a fixed display name) and
     * sets the adapter on the list again, so the new row shows.
     */
    static void addSentMessage(FeedbackActivity activity, String content) {
        String portrait = AccountManager.getInstance().getPortrait();
        HashMap map = new HashMap();
        map.put("direction", 1);
        map.put("content", content);
        map.put("name", "我");
        map.put("portrait", portrait);
        activity.messages.add(map);
        activity.adapter.setData(activity.messages);
        activity.listView.setAdapter(activity.adapter);
    }

    static void highlightSendButton(FeedbackActivity activity) {
        ((TextView) activity.findViewById(R.id.tv_send)).setTextColor(activity.getResources().getColor(R.color.orange1));
    }

    /**
     * Types 1 to 3 each start their own reply runnable; any other type starts nothing.
     */
    static void startReplyThread(FeedbackActivity activity, int type) {
        switch (type) {
            case 1:
                new Thread(new FirstReplyRunnable(activity)).start();
                break;
            case 2:
                new Thread(new SecondReplyRunnable(activity)).start();
                break;
            case 3:
                new Thread(new ThirdReplyRunnable(activity)).start();
                break;
            default:
                break;
        }
    }

    static void sendFeedback(FeedbackActivity activity, String content) {
        HashMap map = new HashMap();
        map.put("uid", AccountManager.getInstance().getUid());
        map.put("content", content);
        // Request type 81 carries the account uid and the typed text; SendFeedbackCallback handles
        // the reply.
        RequestManager.getInstance().send(81, map, new SendFeedbackCallback(activity));
    }

    static void dimSendButton(FeedbackActivity activity) {
        ((TextView) activity.findViewById(R.id.tv_send)).setTextColor(activity.getResources().getColor(R.color.gray9));
    }

    /**
     * Maps reply type to the builder's second argument: type 2, for example, gives
     * createMessage(0, 4). An unknown type still appends an empty map to the list.
     */
    static void addReplyMessage(FeedbackActivity activity, int type) {
        HashMap map = new HashMap();
        switch (type) {
            case 1:
                map = activity.feedbackBuilder.createMessage(0, 3);
                break;
            case 2:
                map = activity.feedbackBuilder.createMessage(0, 4);
                break;
            case 3:
                map = activity.feedbackBuilder.createMessage(0, 5);
                break;
            default:
                break;
        }
        activity.messages.add(map);
        activity.adapter.setData(activity.messages);
        activity.listView.setAdapter(activity.adapter);
    }

    static void hideLastFeedback(FeedbackActivity activity) {
        activity.lastFeedbackLayout.setVisibility(View.GONE);
        // The last-feedback row is hidden and the loading dialog closes in one step.
        activity.dismissLoading();
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(
                this.inputEdit.getWindowToken(), 0);
    }

    /**
     * Setting the field to null makes repeat calls do nothing, and lets a later onCreate build a
     * new dialog.
     */
    final void dismissLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    @Override
    public final void onKeyboardDismissRequested() {
        hideKeyboard();
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.ll_screen:
                hideKeyboard();
                break;
            case R.id.edit_input:
                // Each tap on the input field starts a new InputClickRunnable thread.
                new Thread(new InputClickRunnable(this)).start();
                break;
            case R.id.tv_send:
                this.content = this.inputEdit.getText().toString();
                // Empty text shows a toast asking for feedback content, and nothing is sent.
                if (TextUtils.isEmpty(this.content)) {
                    ToastHelper.show(this, "请输入反馈内容", false);
                    break;
                }

                hideKeyboard();

                // Sending runs off the UI thread, after the keyboard is hidden.
                new Thread(new SendRunnable(this)).start();
                break;
            case R.id.rl_more:
                Intent intent = new Intent(this, FaqWebViewActivity.class);
                intent.putExtra("web_url", this.webUrl);
                startActivity(intent);
                break;
            case R.id.btn_back:
                finish();
        }
    }

    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        Log.e("FHT", "onConfigurationChanged:");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedbackbackground);
        onConfigurationChanged(null);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText(R.string.feedback);
        sendButton = (TextView) findViewById(R.id.tv_send);
        sendButton.setOnClickListener(this);
        findViewById(R.id.ll_screen).setOnClickListener(this);
        inputEdit = (EditText) findViewById(R.id.edit_input);
        inputEdit.requestFocus();
        inputEdit.setOnClickListener(this);
        inputEdit.addTextChangedListener(new InputTextWatcher(this));
        listView = (ListView) findViewById(R.id.lv_list_fb);
        adapter = new FeedbackAdapter(this, messages);
        // The banner is added as a header before any setAdapter call; setAdapter runs only later,
        // when a message is added.
        headerBanner = (LinearLayout) getLayoutInflater().inflate(R.layout.feedbackbanner, null);
        listView.addHeaderView(headerBanner);
        // Runs before the banner views below are looked up, so the fetch thread may start while
        // those fields are still null.
        fetchMessages();
        lastFeedbackLayout = (RelativeLayout)headerBanner.findViewById(R.id.rl_last_feedback);
        nameView = (TextView)headerBanner.findViewById(R.id.tv_name);
        moreLayout = (RelativeLayout) headerBanner.findViewById(R.id.rl_more);
        moreLayout.setOnClickListener(this);
        LoadingCancelListener cancelListener = new LoadingCancelListener();
        
        if(loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }
        
        this.loadingDialog.setOnCancelListener(cancelListener);
        this.loadingDialog.show();
        HashMap map = new HashMap();
        // An empty request of type 86 loads the banner's data; the loading dialog shown above
        // stays up until dismissLoading runs.
        RequestManager.getInstance().send(86, map, new FeedbackInfoCallback(this));
    }

	@Override
	public void onRefresh() {
	}
}
