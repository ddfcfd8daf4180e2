/*
 * Manages syncing steps from a paired band: a switch toggles the feature in StepSettings, and a
 * logout row erases the stored account values. The account values live in the "rice_move_mi"
 * PrefsUtil file, read with "" as the default. The logout row shows only while the feature is on
 * and an access token is stored. Confirming logout blanks the values and hides the row.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.step.StepSettings;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

public class RiceMoveMiActivity extends MBaseActivity implements View.OnClickListener {

    private CheckBox countSwitch;

    private String getMiValue(String key) {
        // Missing keys return "", so callers can compare with equals without a null check.
        return PrefsUtil.getString2("rice_move_mi", key, "");
    }

    private void setMiValue(String key, String value) {
        PrefsUtil.putString2("rice_move_mi", key, value);
    }

    private void initViews() {
        ((TextView)findViewById(R.id.title)).setText("同步小米手环");
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_help).setOnClickListener(this);

        countSwitch = (CheckBox)findViewById(R.id.cb_count_switch);
        // The checked state is loaded before the listener is attached, so it is not written back
        // on startup.
        countSwitch.setChecked(StepSettings.isMiEnabled());
        countSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling only stores the flag; the logout row's visibility is refreshed only at
                // startup and after logout.
                StepSettings.setMi(isChecked);
            }
        });

        logoutLayout = findViewById(R.id.rl_mi_logout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(RiceMoveMiActivity.this);
                builder.setTitle((CharSequence) "确定退出小米账号？").setMessage("")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The account values are cleared before the visibility check, so
                                // the now-empty token hides the row.
                                clearMiAccount();
                                refreshLogoutVisibility();
                            }
                        }).setNegativeButton("取消", null).create().show();
            }
        });
        refreshLogoutVisibility();
    }

    private void refreshLogoutVisibility() {
        // For example, with the feature on but access_token still "", the row stays hidden; both
        // conditions must pass for it to show.
        if (!StepSettings.isMiEnabled() || getMiValue("access_token").equals("")) {
            logoutLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setVisibility(View.VISIBLE);
        }
    }

    private void clearMiAccount() {
        // Logging out writes empty strings rather than removing the keys, which matches the ""
        // default used by getMiValue.
        setMiValue("access_token", "");
        setMiValue("mac_key", "");
        setMiValue("openId", "");
    }

    /**
     * Assigned in initViews and used by refreshLogoutVisibility, so initViews must run before any
     * visibility refresh.
     */
    private View logoutLayout;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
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
        setContentView(R.layout.rice_move_mi_page);

        initViews();
    }
}
