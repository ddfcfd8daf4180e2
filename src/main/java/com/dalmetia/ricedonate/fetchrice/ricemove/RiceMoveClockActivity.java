/*
 * Lets the user switch a timed reminder on or off and pick its time on two wheels in a panel that
 * slides up from the bottom. initViews wires the switch and panel, loads the saved hour and minute
 * from RicePreferences (defaults 21 and 0) and fills both wheels. onClick opens, cancels or
 * confirms the panel. The on/off state lives in PushPreferences and is read again each time the
 * panel is requested, while pushHour and pushMinute carry the last saved time between openings.
 * Confirming stores the wheel positions, reschedules the pull alarm and refreshes the label.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.ricechat.MoveClockSelectWheelView;
import com.dalmetia.ricedonate.framework.RicePreferences;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.more.PushPreferences;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class RiceMoveClockActivity extends MBaseActivity implements View.OnClickListener{

    private CheckBox clockSwitch;

    private MoveClockSelectWheelView hourWheel, minuteWheel;
    /**
     * pushHour is 0 to 23 and also equals its hour wheel index; pushMinute is a minute wheel index
     * from 0 to 5, not a count of minutes.
     */
    private int pushHour, pushMinute;

    /**
     * Used by both cancel and confirm; its listener hides the whole panel only once the slide-out
     * ends, so the window stays visible while it animates.
     */
    private Animation pushBottomOutAnim;
    private TextView clockText;
    private View clockChoiceView, clockWindow, clockBackground;

    private Animation clockHideAnim;

    private void initViews() {
        ((TextView)findViewById(R.id.title)).setText("领米提醒");
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.rl_clock).setOnClickListener(this);

        clockChoiceView = findViewById(R.id.rl_clock_choise);

        clockChoiceView.setOnClickListener(this);
        clockText = (TextView)findViewById(R.id.tv_clock);
        findViewById(R.id.rl_clock_choise).setOnClickListener(this);
        findViewById(R.id.iv_clock_cencel).setOnClickListener(this);
        findViewById(R.id.iv_clock_ok).setOnClickListener(this);
        clockWindow = findViewById(R.id.rl_clock_window);
        clockBackground = findViewById(R.id.tv_clock_background);

        pushBottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
        pushBottomOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clockChoiceView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        clockHideAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);

        // The listener is attached before the initial setChecked, so if the stored state differs
        // from the layout's default, it runs here as well.
        clockSwitch = (CheckBox)findViewById(R.id.cb_switch4);
        clockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is stored before updateClockColors, which reads PushPreferences
                // rather than isChecked.
                PushPreferences.setPushMove(isChecked);
                updateClockColors();

                // Turning the switch off neither shows the dialog nor touches the alarm schedule.
                if (isChecked) {
                    showSetupDialog();
                    PullAlarmScheduler.scheduleMovePull(RiceMoveClockActivity.this);
                }
            }
        });
        clockSwitch.setChecked(PushPreferences.isPushMove());

        // These keys are written back by saveClockSettings; the minute key holds a wheel index, so
        // the default 0 means ":00".
        pushHour = RicePreferences.getInstance().getInt("move_push_hour", 21);
        pushMinute = RicePreferences.getInstance().getInt("move_push_min", 0);

        initWheels();
        updateClockText();
    }

    private void showSetupDialog() {
        // The "is_first_open" flag is set before the dialog is queued, so the notice appears only
        // on the first enable.
        boolean isOpenMove = PrefsUtil.getBoolean2("move", "is_first_open", false);

        if (!isOpenMove) {
            PrefsUtil.putBoolean2("move", "is_first_open", true);

            RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(RiceMoveClockActivity.this);
            builder.setTitle((CharSequence) "需要先打开通知权限")
                    .setMessage("只有开启了通知权限，才能收到提醒哦。开启步骤：「手机设置 - 应用管理器 - 米公益 - 勾选显示通知」")
                    .setPositiveButton("知道了", (DialogInterface.OnClickListener) null);

            // The dialog goes through the DialogManager queue instead of being shown directly.
            DialogManager.getInstance().enqueue(builder.create());
        }
    }

    private void updateClockColors() {
        // Active reminders get darker label colors; disabled ones are grayed out with gray9.
        if (PushPreferences.isPushMove()) {
            ((TextView)findViewById(R.id.tv_clock_word)).setTextColor(getResources().getColor(R.color.gray2));
            clockText.setTextColor(getResources().getColor(R.color.gray3));
        } else {
            ((TextView)findViewById(R.id.tv_clock_word)).setTextColor(getResources().getColor(R.color.gray9));
            clockText.setTextColor(getResources().getColor(R.color.gray9));
        }
    }

    private void initWheels() {
        List<String> list = new ArrayList<String>();
        // Builds the two-digit labels "00" to "23", so index i is hour i; for example, 7 gives
        // "07".
        for (int i = 0; i < 24; ++i) {
            if (i < 10) {
                list.add("0" + i);
            } else {
                list.add("" + i);
            }
        }

        hourWheel = (MoveClockSelectWheelView)findViewById(R.id.wheel_hour);
        hourWheel.setOffset(1);
        hourWheel.setItems(list);

        // Six ten-minute steps; index n stands for n * 10 minutes, so index 3 is "30".
        List<String> list2 = new ArrayList<String>();
        list2.add("00");
        list2.add("10");
        list2.add("20");
        list2.add("30");
        list2.add("40");
        list2.add("50");
        minuteWheel = (MoveClockSelectWheelView)findViewById(R.id.wheel_min);
        minuteWheel.setOffset(1);
        minuteWheel.setItems(list2);
    }

    private void updateClockText() {
        // the minute value is stored as a wheel index in steps of ten minutes
        String clockStr = pushHour + ":" + (pushMinute * 10);
        if (pushMinute == 0) clockStr += "0";
        clockText.setText(clockStr);
    }

    private void saveClockSettings() {
        // Because the hour labels start at "00", the selected index is the hour itself; the minute
        // index is stored as it is.
        pushHour = hourWheel.getSeletedIndex();
        pushMinute = minuteWheel.getSeletedIndex();

        RicePreferences.getInstance().putInt("move_push_hour", pushHour);
        RicePreferences.getInstance().putInt("move_push_min", pushMinute);

        // The alarm is rescheduled only after both new values are written.
        PullAlarmScheduler.scheduleMovePull(this);

        updateClockText();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_clock:
                // The time panel opens only while the reminder is on, and both wheels are reset to
                // the last saved time rather than to wherever they were left.
                if (PushPreferences.isPushMove()) {
                    clockChoiceView.setVisibility(View.VISIBLE);

                    Animation showAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
                    clockWindow.startAnimation(showAnim);
                    clockBackground.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bg_alpha_in));

                    hourWheel.setSeletion(pushHour);
                    minuteWheel.setSeletion(pushMinute);
                }
                break;
            // Tapping the backdrop works like cancel: the panel closes without saving, so the
            // wheel positions are discarded.
            case R.id.rl_clock_choise:
            case R.id.iv_clock_cencel:
                clockWindow.startAnimation(pushBottomOutAnim);
                clockBackground.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bg_alpha_out));
                break;
            case R.id.iv_clock_ok:
                // The close animation starts first; the save then runs at once, without waiting
                // for the animation to end.
                clockWindow.startAnimation(pushBottomOutAnim);
                clockBackground.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bg_alpha_out));
                saveClockSettings();
                break;
            case R.id.tv_help:
                Intent intent = new Intent(this, FaqWebViewActivity.class);
                intent.putExtra("url_name", "faq_walk_xiaomi_url");
                startActivity(intent);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rice_move_clock_page);

        initViews();
    }
}
