/*
 * Screen for writing or editing a short text entry. It has a 140-character counter, a checkbox
 * sent as the public flag, and a list of topics inserted as "#topic#". If the starting intent
 * carries a WishBean under UPDATE_INTENT_KEY, the screen pre-fills the text and checkbox and sends
 * an update request instead of a create. Topics are loaded from preferences first, then from the
 * server; a non-empty server list replaces them and is saved back. The submit outcome reaches
 * ResultHandler as a message, which shows a toast, closes the loading dialog and, on success,
 * returns the saved WishBean as the activity result. A global layout listener tracks the edit box
 * height to switch between the soft keyboard and the topic list.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RiceCardEditPage extends MBaseActivity implements OnClickListener {
    /**
     * Created in onCreate; the network callbacks still check it for null before posting.
     */
    private Handler resultHandler = null;
    private EditText inputEdit;
    private Button sendButton;
    private TextView wordCountView;
    private CheckBox privacyCheck;
    /**
     * Non-null only when editing. It selects the update request and gives updateSendButton the
     * saved text and flag to compare against.
     */
    private WishBean editingWish;

    /**
     * Message codes for ResultHandler: a success carries the parsed WishBean in obj, and a failure
     * may carry the server error code in arg1.
     */
    private static final int SHOW_UPDATE_RESULT = 8;
    private static final int SHOW_UPDATE_FAILURE = 9;
    /**
     * Preferences file and key under which the topics are stored as a JSON array of {"tag": name}
     * objects.
     */
    private static final String PREF_NAME = "card_topic_data";
    private static final String PREF_KEY = "topic_list";

    private RelativeLayout topicSelectionLayout;
    private RelativeLayout topicButtonLayout;
    private ImageView topicWellImage;
    private TextView topicWordText;

    private ListView topicList;
    /**
     * TopicAdapter reads this field on every call, so the list can be replaced wholesale as long
     * as notifyDataSetChanged follows.
     */
    private List<String> topics = new ArrayList<String>();

    /**
     * True while the topic list, rather than the keyboard, is the chosen input panel; the layout
     * listener reads it to show or hide the list.
     */
    private boolean topicMode = false;
    /**
     * Length at which highlighting last ran. highlightTopicTags calls setText, which runs the
     * watcher again; the unchanged length stops that nested pass from highlighting once more.
     */
    private int lastLength = 0;

    /**
     * The first layout pass records baseHeight, the edit box height before any resize.
     */
    private boolean firstLayout = true;
    private int baseHeight = 0;
    private boolean heightPending = true; // for collect the always pop keyboard shrunk height
    /**
     * The first edit box height that differs from baseHeight is taken as the height with the
     * keyboard up. baseHeight minus this value sizes the topic list.
     */
    private int shrunkHeight = 0;

    /**
     * One row per topic. Tapping a row inserts the topic name and a closing "#" at the cursor,
     * completing the opening "#" that the topic button inserted, then switches back to the
     * keyboard.
     */
    private class TopicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public Object getItem(int position) {
            return topics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = View.inflate(RiceCardEditPage.this, R.layout.ricecard_topic_item, null);
            TextView textView = (TextView) view.findViewById(R.id.tv_topic);
            textView.setText(topics.get(position));
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Example: "I #" with the cursor at 3 and topic 米公益 becomes "I #米公益#", and
                        // the cursor moves to 3 + 4 = 7.
                        int selection = inputEdit.getSelectionEnd();
                        String content = topics.get(position) + "#";
                        String text = inputEdit.getText().toString();
                        text = text.substring(0, selection) + content + text.substring(selection, text.length());
                        // setText runs the text watcher, which re-highlights and resets the
                        // cursor, so the cursor is placed only afterwards.
                        inputEdit.setText(text);
                        inputEdit.setSelection(selection + content.length());
                        
                        showKeyboardMode();
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                    }
                }

            });
            return view;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ricecard_edit_activity);
        // editingWish is read before initViews, which pre-fills from it. fetchTopics runs last
        // because its callback refreshes the adapter that initViews attaches.
        Intent intent = getIntent();
        if (intent.hasExtra("UPDATE_INTENT_KEY")) {
            editingWish = intent.getParcelableExtra("UPDATE_INTENT_KEY");
        }
        resultHandler = new ResultHandler(this);
        initViews();
        fetchTopics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoadingDialog.dismissLoading();
        // Messages already queued are dropped, so they cannot toast or finish this activity after
        // it is destroyed.
        resultHandler.removeMessages(SHOW_UPDATE_RESULT);
        resultHandler.removeMessages(SHOW_UPDATE_FAILURE);
    }

    private void initViews() {
        Button backButton = (Button) findViewById(R.id.btn_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("我说");
        backButton.setOnClickListener(this);

        sendButton = (Button) findViewById(R.id.btn_text);
        sendButton.setOnClickListener(this);
        // Stays disabled until updateSendButton sees text.
        setSendEnabled(false);
        sendButton.setVisibility(View.VISIBLE);

        wordCountView = (TextView) findViewById(R.id.tv_words_num);

        privacyCheck = (CheckBox) findViewById(R.id.checkbox_privacy);
        privacyCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling the checkbox alone can count as an edit, so the send state is checked
                // again.
                updateSendButton();
            }
        });

        // The tip label toggles the checkbox through onClick.
        findViewById(R.id.tv_checkbox_tip).setOnClickListener(this);

        inputEdit = (EditText) findViewById(R.id.edit_input);
        inputEdit.setOnClickListener(this);
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows characters typed out of 140; the counter turns red from 130 on, so 129 is
                // grey and 130 is red.
                wordCountView.setText(s.length() + "/140");

                if (s.length() >= 130) {
                    wordCountView.setTextColor(Color.parseColor("#ee2f10"));
                } else {
                    wordCountView.setTextColor(Color.parseColor("#bababa"));
                }
                updateSendButton();
                int selection = inputEdit.getSelectionEnd();
                String content = inputEdit.getText().toString();
                // re-apply the topic highlighting only when the length changed
                if (lastLength != content.length()) {
                    lastLength = content.length();
                    highlightTopicTags(inputEdit, content);
                    // setText resets the cursor, so it is put back where the user was typing.
                    inputEdit.setSelection(selection);
                }
            }

        });

        // The edit box height, compared with the heights recorded here, tells when the soft
        // keyboard opens or closes. topicList and topicSelectionLayout are assigned further down;
        // layout callbacks run only after onCreate returns, so both are set by then.
        inputEdit.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstLayout == true) {
                    firstLayout = false;
                    baseHeight = inputEdit.getHeight();
                }
                if (heightPending == true && inputEdit.getHeight() != baseHeight) {
                    heightPending = false;
                    shrunkHeight = inputEdit.getHeight();
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) topicList.getLayoutParams();
                    // Example: a baseHeight of 800 px and a shrunkHeight of 420 px give a topic
                    // list 380 px tall, filling the space the keyboard took.
                    p.height = baseHeight - shrunkHeight;
                    topicList.setLayoutParams(p);
                }
                // Full height with topic mode on means the keyboard has closed for topic
                // selection, so the list is shown.
                if (baseHeight == inputEdit.getHeight() && topicMode
                        && topicSelectionLayout.getVisibility() != View.VISIBLE) {
                    topicSelectionLayout.setVisibility(View.VISIBLE);
                }
                // The list is hidden only when the box is shorter than the recorded shrunk height
                // and topic mode is off.
                if (shrunkHeight > inputEdit.getHeight() && !topicMode
                        && topicSelectionLayout.getVisibility() != View.GONE) {
                    topicSelectionLayout.setVisibility(View.GONE);
                }
            }
        });

        // setText runs the watcher before the checkbox is set, and setChecked fires its listener
        // only if the state changes. Either way, an untouched wish ends with sending disabled.
        if (editingWish != null) {
            inputEdit.setText(editingWish.content);
            privacyCheck.setChecked(editingWish.isPublic);
        }

        topicSelectionLayout = (RelativeLayout) findViewById(R.id.rl_topic_selection);
        topicButtonLayout = (RelativeLayout) findViewById(R.id.rl_topic_button);
        topicButtonLayout.setOnClickListener(this);
        
        topicWellImage = (ImageView) findViewById(R.id.iv_topic_well);
        topicWordText = (TextView) findViewById(R.id.iv_topic_word);

        // Saved topics are loaded before the adapter is attached, so the first draw already lists
        // them.
        loadTopics();
        topicList = (ListView) findViewById(R.id.lv_topic);
        topicList.setAdapter(new TopicAdapter());
    }

    /**
     * Colours start to end (end exclusive) orange when the text between the two hashes is
     * non-empty, and reports whether it did.
     */
    private boolean applyTopicSpan(SpannableString ss, String str, int start, int end) {
        boolean matched = false;
        if (str.equals("")) {
            matched = false;
        } else {
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), start,
                    end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            matched = true;
        }
        return matched;
    }

    /**
     * Pairs hashes from left to right and colours each "#name#" span. An empty pair does not
     * match, so its second hash becomes the new opener: "##x#" colours positions 1 to 3. A
     * trailing unpaired hash stays uncoloured.
     */
    private void highlightTopicTags(EditText textView, String text) {
        SpannableString s = new SpannableString(text);
        int sharpStart = -1;
        for (int i = 0; i < text.length(); i++) {
            String ss = text.substring(i, i + 1);
            if (ss.equals("#")) {
                if (sharpStart == -1) {
                    sharpStart = i;
                } else {
                    int numMatchEnd = i;
                    String str = text.substring(sharpStart + 1, numMatchEnd);
                    if (applyTopicSpan(s, str, sharpStart, i + 1)) {
                        sharpStart = -1;
                    } else {
                        sharpStart = i;
                    }
                }
            }
        }
        // Replacing the text with the coloured copy runs the text watcher again.
        textView.setText(s);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Colour and enabled state switch together, so a disabled button shows white text.
     */
    private void setSendEnabled(boolean en) {
        if (en) {
            sendButton.setTextColor(Color.parseColor("#f16400"));
            sendButton.setEnabled(true);
        } else {
            sendButton.setTextColor(Color.parseColor("#ffffff"));
            sendButton.setEnabled(false);
        }
    }

    /**
     * Request 1603 creates a new entry, and 1609 updates the one being edited, adding its id. A
     * checked box sends public=1. The outcome reaches the UI only as a message to resultHandler.
     */
    private void submitWish(String content) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("uid", AccountManager.getInstance().getUid());
        paramsMap.put("content", content);
        if (privacyCheck.isChecked()) {
            paramsMap.put("public", "1");
        } else {
            paramsMap.put("public", "0");
        }
        int requestType = 1603;
        if (editingWish != null) {
            requestType = 1609;
            paramsMap.put("getup_wish_id", String.valueOf(editingWish.id));
        }
        ApiClient.getInstance().sendRequest(requestType, paramsMap, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (resultHandler != null) {
                    resultHandler.obtainMessage(SHOW_UPDATE_FAILURE).sendToTarget();
                }
                Log.i("jdoe", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int errorCode = -1;
                WishBean wishBean = null;

                try {
                    // A missing error field or unparsable data throws. That is reported as a
                    // failure with arg1 left at 0, which ResultHandler shows as the network
                    // message.
                    errorCode = response.getInt("error");
                    if (errorCode == 0) {
                        Message msg = resultHandler.obtainMessage(SHOW_UPDATE_RESULT);
                        Log.i("jdoe", "Track Share Success data:" + response);
                        if (resultHandler != null) {
                            wishBean = WishBean.parseBean(response.getJSONObject("data"));
                            msg.obj = wishBean;
                            msg.sendToTarget();
                        }
                    } else {
                        if (resultHandler != null) {
                            Message msg = resultHandler.obtainMessage(SHOW_UPDATE_FAILURE);
                            // The server error code travels in arg1, so ResultHandler can pick a
                            // specific message.
                            msg.arg1 = errorCode;
                            msg.sendToTarget();
                        }
                        Log.i("jdoe", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    if (resultHandler != null) {
                        resultHandler.obtainMessage(SHOW_UPDATE_FAILURE).sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("jdoe", "Track 22222 Fail");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_text:
                String content = inputEdit.getText().toString();
                // Empty text sends nothing and shows no dialog.
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // ResultHandler dismisses this dialog when the result message arrives.
                        LoadingDialog.showLoading(this);
                        submitWish(content);
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                    }
                }
                break;
            case R.id.tv_checkbox_tip:
                privacyCheck.setChecked(! privacyCheck.isChecked());
                break;
                
            case R.id.edit_input:
                showKeyboardMode();
                break;
            case R.id.rl_topic_button:
                // Entering topic mode first inserts the opening "#"; a tap in the topic list later
                // adds the name and the closing "#".
                if (topicMode) { // to keyboard mode
                    showKeyboardMode();
                } else { // to topic mode
                    // With a selection the "#" goes at its start; otherwise at the cursor.
                    if (inputEdit.hasSelection()) {
                        inputEdit.getEditableText().insert(inputEdit.getSelectionStart(), "#");
                    } else {
                        inputEdit.getEditableText().insert(inputEdit.getSelectionEnd(), "#");
                    }
                    showTopicSelectionMode();
                }
                break;
                
        }
    }
    
    private void showTopicSelectionMode() {
        // topicMode is set after the keyboard is hidden, but the resulting layout pass runs later
        // and already sees true, so the listener shows the list.
        hideKeyboard();
        topicButtonLayout.setBackgroundResource(R.drawable.round_button_side_orange_thin);
        topicWellImage.setImageResource(R.drawable.ricecard_topic_well_orange);
        topicWordText.setTextColor(getResources().getColor(R.color.orange));
        topicMode = true;
    }

    /**
     * Opening the keyboard shrinks the edit box; with topicMode false, the layout listener then
     * hides the topic list.
     */
    private void showKeyboardMode() {
        showKeyboard();
        topicButtonLayout.setBackgroundResource(R.drawable.round_button_side_ba_fa_thin);
        topicWellImage.setImageResource(R.drawable.ricecard_topic_well_gray);
        topicWordText.setTextColor(getResources().getColor(R.color.gray_ba));
        topicMode = false;
    }


    /**
     * Any non-empty new text may be sent. When editing, sending is allowed only if the text or the
     * public flag differs from the saved wish; for example, an unchanged public wish "hi" stays
     * disabled until its text or checkbox changes.
     */
    private void updateSendButton() {
        String content = inputEdit.getText().toString();
        if (content.length() > 0) {
            if (editingWish == null || (!editingWish.content.equals(content))
                    || editingWish.isPublic != privacyCheck.isChecked()) {
                setSendEnabled(true);
            } else {
                setSendEnabled(false);
            }
        } else {
            setSendEnabled(false);
        }
    }
    
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEdit, 0);
    }
    
    private void loadTopics() {
        try {
            topics.toArray();
            // A stored empty array yields the single default topic. If parsing fails, the error is
            // logged and the current list is kept, because the new list is created only after
            // parsing succeeds.
            JSONArray array = new JSONArray(PrefsUtil.getString2(PREF_NAME, PREF_KEY, ""));
            topics = new ArrayList<String>();
            if (array.length() == 0) { // build the default topic
                topics.add("米公益");
                return;
            }
            for (int i = 0; i < array.length(); i++) {
                topics.add(array.getJSONObject(i).getString("tag"));
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
    }

    /**
     * Writes the same [{"tag": name}] shape that loadTopics reads.
     */
    private void saveTopics() {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < topics.size(); i++) {
                array.put(new JSONObject().put("tag", "" + topics.get(i)));
            }
            PrefsUtil.putString2(PREF_NAME, PREF_KEY, "" + array);
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
    }

    /**
     * Request 1610 returns the topics. A successful non-empty reply replaces the shown list and is
     * saved for next time. An empty reply, an error code or a failure keeps the current topics.
     */
    private void fetchTopics() {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(1610, paramsMap,
                new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        
                        try {
                            int errorCode = response.getInt("error");
                            if (errorCode == 0) {
                                JSONArray array = response.getJSONArray("data");
                                if (array.length() != 0) { // if there are no topics, keep the old ones
                                    // The list is rebuilt after the adapter was given it; the
                                    // adapter reads the topics field and is told to refresh.
                                    topics = new ArrayList<String>(); // only do this while topic return success
                                    for (int i = 0; i < array.length(); i++) {
                                        topics.add(array.getJSONObject(i).getString("tag"));
                                    }
                                    ((BaseAdapter) topicList.getAdapter()).notifyDataSetChanged();
                                    saveTopics();
                                }
                            }  else {
                                Log.i("jdoe", "Track 11111 Fail");
                            }
                        } catch (Exception e) {
                                Log.i("jdoe", "Track 22222 Fail");
                            DebugLog.logError(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.i("jdoe", "Track 333333 Fail");
                    }
                });
    }

    /**
     * Gets the activity through a weak reference and ignores messages once it has been collected;
     * otherwise it acts on the enclosing activity.
     */
    private class ResultHandler extends Handler {
        private WeakReference<RiceCardEditPage> activityRef;

        ResultHandler(RiceCardEditPage activity) {
            activityRef = new WeakReference<RiceCardEditPage>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RiceCardEditPage instance = activityRef.get();
            if (instance != null) {
                switch (msg.what) {

                    case SHOW_UPDATE_RESULT:
                        // Success requires a WishBean in obj. The bean is returned under
                        // wish_bean_intent_key with RESULT_OK, and the screen closes.
                        if (msg.obj != null && msg.obj instanceof WishBean) {
                            ToastUtil.showMessage("保存成功");
                            LoadingDialog.dismissLoading();
                            Intent intent = new Intent();
                            intent.putExtra("wish_bean_intent_key", (WishBean) msg.obj);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                        break;

                    case SHOW_UPDATE_FAILURE:
                        // Code 18201 sets RESULT_OK without data but leaves the screen open, and
                        // 18202 and 18208 only toast. Any other value, including 0 from a failed
                        // request, gets the network message.
                        if (msg.arg1 == 18201) {
                            ToastUtil.showMessage("保存失败，今日已经添加过心愿了哦~");
                            setResult(Activity.RESULT_OK, null);
                        } else if (msg.arg1 == 18202) {
                            ToastUtil.showMessage("保存失败，请先打卡再来许愿哦~");
                        } else if (msg.arg1 == 18208) {
                                ToastUtil.showMessage("保存失败，内容不能为空");
                        } else {
                            ToastUtil.showMessage("网络连接失败，请检查网络");
                        }
                        LoadingDialog.dismissLoading();
                        break;

                }
            }
        }
    }
}
