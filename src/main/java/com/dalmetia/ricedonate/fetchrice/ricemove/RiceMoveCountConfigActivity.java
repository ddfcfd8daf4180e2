/*
 * Settings screen for the step counter, with three switches that write straight to StepSettings.
 * The notification switch is the exception: turning it on saves and starts StepService at once,
 * but turning it off asks for confirmation first. Cancelling puts the switch back on. A calories
 * row opens MoveUserSettingActivity, and the back key may route to MoveEntryActivity before the
 * screen closes.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.step.StepService;
import com.dalmetia.ricedonate.fetchrice.step.StepSettings;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

public class RiceMoveCountConfigActivity extends MBaseActivity implements View.OnClickListener {

    private CheckBox countSwitch;

    public static boolean active = false;

    private CheckBox thirdSwitch, notifySwitch;

    private void initViews() {
        ((TextView)findViewById(R.id.title)).setText("计步器设置");
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.rl_calories).setOnClickListener(this);

        // Each switch is set from StepSettings before its listener is attached, so loading the
        // saved state writes nothing back.
        countSwitch = (CheckBox)findViewById(R.id.cb_count_switch);
        countSwitch.setChecked(StepSettings.isKeepAwakeEnabled());
        countSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StepSettings.setKeepAwake(isChecked);
            }
        });

        notifySwitch = (CheckBox)findViewById(R.id.cb_switch2);
        notifySwitch.setChecked(StepSettings.isNotificationEnabled());
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Enabling saves the value and starts StepService immediately; disabling is
                // deferred until the dialog is confirmed.
                if (isChecked) {
                    StepSettings.setNotification(isChecked);
                    startStepService();
                } else {
                    RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(RiceMoveCountConfigActivity.this);
                    builder.setTitle((CharSequence) "关闭通知栏步数通知").setMessage("请注意，由于系统限制，关闭步数通知将导致在某些设备上无法正常记步")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    // The service is started again after the value is saved, so
                                    // the running StepService is contacted with the notification
                                    // now off.
                                    StepSettings.setNotification(isChecked);
                                    startStepService();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-checking the box fires this listener with true, which saves true
                            // and starts StepService again; the stored value was never set to
                            // false, so nothing changes.
                            notifySwitch.setChecked(true);
                        }
                    }).create().show();
                }
            }
        });

        thirdSwitch = (CheckBox)findViewById(R.id.cb_switch3);
        thirdSwitch.setChecked(StepSettings.isShakeEnabled());
        thirdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StepSettings.setShake(isChecked);
            }
        });
    }

    private void startStepService() {
        Intent intent = new Intent(this, StepService.class);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_calories:
                // Opens the calories settings on top of this screen without finishing it.
                Intent intent = new Intent(this, MoveUserSettingActivity.class);
                startActivity(intent);

                break;
            case R.id.tv_help:
                Intent intent2 = new Intent(this, FaqWebViewActivity.class);
                // Passes the device brand key with the help page name.
                intent2.putExtra("os_ui", AppUtils.getBrandKey());
                intent2.putExtra("url_name", "faq_walk_url");
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rice_move_count_conf_page);

        initViews();

        // Clears a shared static flag on MainNavigator each time this screen is created.
        MainNavigator.homeExitPending = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // When AppUtils.shareEnabled is false, a back press opens MoveEntryActivity with
            // jump_page_tag 1 before this screen finishes; otherwise it just finishes.
            if (!AppUtils.shareEnabled) {
                Intent intent = new Intent(this, MoveEntryActivity.class);
                intent.putExtra("jump_page_tag", 1);
                startActivity(intent);
            }

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
