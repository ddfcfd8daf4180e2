/*
 * An input bar with an emoji panel: a text field, a send text or picture button, a toggle between
 * the emoji panel and the soft keyboard, and a delete key. At init the code list becomes emoji
 * strings split into fixed-size pages, and every page fragment shares one main-thread handler, so
 * a tap on any page appends its emoji to the field. The panelState field links the toggle button
 * to keyboard visibility callbacks, which complete each switch. The context must be a
 * FragmentActivity, and setEmojiListener must be called before send, toggle or picture taps.
 */
package com.dalmetia.ricedonate.framework.widgets.emoji;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.NumberFormatUtils;
import com.dalmetia.ricedonate.framework.widgets.EmojiListenerHost;

import java.util.ArrayList;
import java.util.List;

public class EmojiKeyboardLayout extends LinearLayout implements View.OnClickListener, EmojiListenerHost.EmojiListener {

    private Context context;
    private EmojiKeyboardListener listener;
    /**
     * Set in initViews before initEmojiPages uses it to turn the 365 dp width threshold into
     * pixels.
     */
    private float density = 0f;

    private RelativeLayout emojiPanel;
    private ViewPager emojiPager;
    private ImageView emojiOrKeyboardButton;
    private EditText editInput;
    private TextView sendText;
    private ImageView sendPicButton;
    private ImageView deleteButton;

    private RadioButton radioFirst, radioSecond, radioThird, radioFourth;

    /**
     * Hex code strings, 110 in all; initEmojiPages turns each into a display string through
     * NumberFormatUtils and keeps their order, which is the order the emojis appear across pages.
     */
    private String[] emojiCodes = new String[] {
            "1F601",
            "1F602", "1F605", "1F606", "1F609",
            "1F60A", "1F60D", "1F60E", "1F60F",

            "1F612",
            "1F613", "1F614", "1F616", "1F618",
            "1F61A", "1F60C", "1F61C", "1F61D",

            "1F621",
            "1F623", "1F624", "1F625", "1F628",
            "1F62A", "1F62C", "1F62D", "1F630",

            "1F631",
            "1F633", "1F634", "1F635", "1F637",
            "1F47F", "1F47B", "1F47D", "1F4A9",

            "1F648",
            "1F649", "1F64A", "1F645", "1F64B",
            "1F440", "1F4AA", "1F44A", "1F448",

            "1F449",
            "1F446", "270C", "1F44F", "1F64C",
            "1F44C", "1F44D", "1F64F", "2764",

            "1F494",
            "1F435", "1F436", "1F431", "1F437",
            "1F439", "1F42F", "1F43C", "1F414",

            "1F438",
            "1F420", "1F422", "1F338", "1F339",
            "1F334", "1F384", "1F349", "1F34E",

            "1F34A",
            "1F35A", "1F359", "1F35E", "1F357",
            "1F382", "1F48A", "2615", "1F37B",

            "1F6AC",
            "1F3E0", "1F457", "1F455", "2708",
            "1F684", "1F68C", "1F697", "1F6B2",

            "1F6A5",
            "1F680", "1F319", "2B50", "2600",
            "2601", "1F4A8", "26C4", "26A1",

            "2614",
            "1F525", "1F388", "1F389", "1F381",
            "1F3C6", "1F4AF", "2B55", "274C",

            "1F3B5",
            "267B"
    };

    /**
     * Read from the first styleable attribute; when true, an empty field shows the picture button
     * instead of the send text.
     */
    private boolean picMode = false;
    private int panelState = 0; // 0 for hidden, 1 for showing emoji panel, 2 for showing keyboard

    private List<String> emojiStrings = new ArrayList<>();
    private List<Fragment> pageFragments = new ArrayList<>();

    /**
     * Bound to the main looper so messages from emoji taps are handled on the UI thread, where the
     * EditText can be changed.
     */
    private Handler emojiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 9:
                    // an emoji was tapped on one of the pages
                    String currentInput = editInput.getText().toString().trim();
                    // The existing text is trimmed before the emoji is appended, so "hi " followed
                    // by a tap becomes "hi" plus the emoji, without the space.
                    currentInput += (String) msg.obj;
                    editInput.setText(currentInput);
                    // Puts the cursor at the end so further typing follows the new emoji.
                    editInput.setSelection(currentInput.length());
                    break;
                default: break;
            }
        }
    };

    public EmojiKeyboardLayout(Context context) {
        super(context);
        init(context);
    }

    public EmojiKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read before init because initViews sets the first button state from
        // picMode; the one-argument constructor leaves picMode false.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EmojiKeyboardLayout);
        readAttributes(typedArray);
        typedArray.recycle();

        init(context);
    }

    private void init(Context context) {
        this.context = context;

        this.addView(View.inflate(this.context, R.layout.layout_emoji_keyboard, null));
        initViews();

        // The cast needs an Activity context; registering here is what makes
        // onKeyboardVisibilityChanged get called.
        new EmojiListenerHost((Activity) this.context).setListener(this);
    }

    private void initViews() {
        sendText = (TextView) findViewById(R.id.tv_send);
        sendText.setOnClickListener(this);

        emojiOrKeyboardButton = (ImageView) findViewById(R.id.iv_emoji_or_keyboard);
        emojiOrKeyboardButton.setOnClickListener(this);

        sendPicButton = (ImageView) findViewById(R.id.iv_send_pic);
        sendPicButton.setOnClickListener(this);

        emojiPanel = (RelativeLayout) findViewById(R.id.rl_emoji);
        editInput = (EditText) findViewById(R.id.edit_input);
        deleteButton = (ImageView) findViewById(R.id.iv_delete_emoji);

        density = context.getResources().getDisplayMetrics().density;

        // State for an empty field: the picture button in pic mode, otherwise the send text in
        // gray9 with the picture button invisible, so it still takes up its space.
        if (picMode) {
            sendPicButton.setVisibility(VISIBLE);
            sendText.setVisibility(GONE);
        } else {
            sendText.setVisibility(VISIBLE);
            sendText.setTextColor(ContextCompat.getColor(context, R.color.gray9));
            sendPicButton.setVisibility(INVISIBLE);
        }

        editInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even only spaces, shows the send text in orange1, though a
                // send tap still trims and ignores blank input; once emptied, the field returns to
                // the same state initViews set.
                if (!TextUtils.isEmpty(editInput.getText().toString())) {
                    sendPicButton.setVisibility(INVISIBLE);
                    sendText.setVisibility(VISIBLE);
                    sendText.setTextColor(ContextCompat.getColor(context, R.color.orange1));
                } else {
                    if (picMode) {
                        sendPicButton.setVisibility(VISIBLE);
                        sendText.setVisibility(GONE);
                    } else {
                        sendText.setVisibility(VISIBLE);
                        sendText.setTextColor(ContextCompat.getColor(context, R.color.gray9));
                        sendPicButton.setVisibility(INVISIBLE);
                    }
                }
            }
        });

        initRadioButtons();
        initEmojiPages();

        deleteButton.setOnClickListener(this);
    }

    private void initRadioButtons() {
        radioFirst = (RadioButton) findViewById(R.id.rb_first);
        radioSecond = (RadioButton) findViewById(R.id.rb_second);
        radioThird = (RadioButton) findViewById(R.id.rb_third);
        radioFourth = (RadioButton) findViewById(R.id.rb_fourth);
    }

    private void initEmojiPages() {
        emojiPager = (ViewPager) findViewById(R.id.vp_emoji);

        for (String code : emojiCodes) {
            emojiStrings.add(NumberFormatUtils.toEmojiString(NumberFormatUtils.toCodePoint(code)));
        }

        int column;
        // Eight columns when the screen is at least 365 dp wide; for example, density 3 and 1080
        // px width give 1080 < 1095, so seven columns.
        if (getResources().getDisplayMetrics().widthPixels >= 365.0F * density) {
            column = 8;
        } else {
            column = 7;
        }
        // each page holds four rows
        int size = emojiStrings.size();
        // Each page holds column * 4 emojis. With 110 emojis and eight columns, 32 fit per page:
        // count 3, remainder 14, so pages of 32, 32, 32 and 14. With seven columns, 28 per page
        // gives count 3 and remainder 26, so four pages either way.
        int count = size / (column * 4);
        int remainder = size % (column * 4);

        // The loop runs count + 1 times and the last pass takes the remainder; if the size were an
        // exact multiple, that final page would get an empty list.
        for (int i=0; i<count + 1; i++) {
            EmojiPageFragment fragment = new EmojiPageFragment();
            Bundle args = new Bundle();
            args.putInt("column", column);
            if (i < count) {
                // Each slice is copied into a new ArrayList because putStringArrayList takes an
                // ArrayList and subList returns only a List view.
                args.putStringArrayList("emoji_list", new ArrayList<String>(
                        emojiStrings.subList(i * column * 4, i * column * 4 + column * 4)));
            } else {
                args.putStringArrayList("emoji_list", new ArrayList<String>(
                        emojiStrings.subList(i * column * 4, i * column * 4 + remainder)));
            }
            fragment.setArguments(args);
            // Every page shares emojiHandler, so taps on any page edit the same field.
            fragment.setHandler(emojiHandler);
            pageFragments.add(fragment);
        }
        // The cast needs the context to be a FragmentActivity to reach the support fragment
        // manager.
        EmojiPagerAdapter adapter = new EmojiPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(), pageFragments);
        emojiPager.setAdapter(adapter);
        // A limit of count + 1 is at least the number of other pages, so every page stays in
        // memory.
        emojiPager.setOffscreenPageLimit(count + 1);

        emojiPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the first four pages have a radio indicator; for positions past 3 the
                // current check stays in place.
                switch (position) {
                    case 0:
                        radioFirst.setChecked(true);
                        break;
                    case 1:
                        radioSecond.setChecked(true);
                        break;
                    case 2:
                        radioThird.setChecked(true);
                        break;
                    case 3:
                        radioFourth.setChecked(true);
                        break;
                    default: break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Hides both the panel and the soft keyboard and resets panelState to 0, so the next toggle
     * tap opens the panel.
     */
    public void hideEmojiPanel() {
        emojiPanel.setVisibility(View.GONE);
        emojiOrKeyboardButton.setImageResource(R.drawable.ic_emoji);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editInput.getWindowToken(), 0);

        panelState = 0;
    }

    protected void readAttributes(TypedArray typedArray) {
        // Index 0 is the first attribute declared in the EmojiKeyboardLayout styleable; a missing
        // value gives false.
        picMode = typedArray.getBoolean(0, false);
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardShown, int keyboardHeight) {
        // A shown keyboard always replaces the panel and records state 2.
        if (keyboardShown) {
            emojiPanel.setVisibility(View.GONE);
            emojiOrKeyboardButton.setImageResource(R.drawable.ic_emoji);
            panelState = 2;
        } else {
            // When the keyboard closes after a toggle has set state 1, the panel opens in its
            // place; any other close, such as a back press, leaves nothing open and state 0.
            if (panelState == 1) {
                emojiPanel.setVisibility(View.VISIBLE);
                emojiOrKeyboardButton.setImageResource(R.drawable.ic_keyboard);
            } else {
                panelState = 0;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                // Blank input after trimming does nothing and leaves the field as it is. Otherwise
                // the listener gets the trimmed text and the field is cleared, and the watcher
                // then restores the empty-field button state.
                String input = editInput.getText().toString().trim();
                if (!TextUtils.isEmpty(input)) {
                    listener.onEmojiPicked(input);
                    editInput.setText("");
                }
                break;
            case R.id.iv_emoji_or_keyboard:
                // The listener is told on every toggle tap, before the state switch.
                listener.onKeyboardToggled();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Trace from state 0: a tap shows the panel and sets 1. The next tap hides the
                // panel and asks for the keyboard, and the state stays 1 until the keyboard
                // callback sets 2. A tap in state 2 hides the keyboard and sets 1, so the hide
                // callback then opens the panel.
                switch (panelState) {
                    case 0:
                        // show emoji panel
                        emojiPanel.setVisibility(View.VISIBLE);
                        emojiOrKeyboardButton.setImageResource(R.drawable.ic_keyboard);
                        panelState = 1;
                        break;
                    case 1:
                        // hide emoji panel and show keyboard
                        emojiPanel.setVisibility(View.GONE);
                        emojiOrKeyboardButton.setImageResource(R.drawable.ic_emoji);
                        editInput.requestFocus();
                        imm.showSoftInput(editInput, InputMethodManager.SHOW_IMPLICIT);
                        break;
                    case 2:
                        // hide keyboard
                        imm.hideSoftInputFromWindow(editInput.getWindowToken(), 0);
                        panelState = 1;
                        break;
                }
                break;
            case R.id.iv_send_pic:
                listener.onSendPicClicked();
                break;
            case R.id.iv_delete_emoji:
                // Sends a delete key down and up straight to the field, so it deletes as a
                // backspace would.
                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
                editInput.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                editInput.onKeyUp(KeyEvent.KEYCODE_DEL, keyEventUp);
                break;
            default: break;
        }
    }

    public void setEmojiListener(EmojiKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the host: the picked text is the whole trimmed input being sent, not a single
     * emoji; toggled fires on each toggle tap; the last fires for the picture button.
     */
    public interface EmojiKeyboardListener {
        void onEmojiPicked(String emoji);
        void onKeyboardToggled();
        void onSendPicClicked();
    }
}
