/*
 * A settings screen for syncing with a Mi Band: a titled page with a back button, a help link to a
 * FAQ web page, and a checkbox that starts from MiBandConfig's count setting.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.setting.MiBandConfig;

public class RiceMoveMiActivity extends MBaseActivity implements View.OnClickListener {
    private CheckBox countSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rice_move_mi_page);

        ((TextView) findViewById(R.id.title)).setText("同步小米手环");

        (findViewById(R.id.btn_back)).setOnClickListener(this);
        findViewById(R.id.tv_help).setOnClickListener(this);

        countSwitch = ((CheckBox) findViewById(R.id.cb_count_switch));
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire CountSwitchListener2.
        countSwitch.setChecked(MiBandConfig.isCountEnabled());
        countSwitch.setOnCheckedChangeListener(new CountSwitchListener2());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_help:
                Intent intent = new Intent(this, FaqWebViewActivity.class);
                // The FAQ screen is given a name under "url_name" rather than an address, along
                // with "is_no_commit" set to true.
                intent.putExtra("url_name", "faq_walk_xiaomi_url");
                intent.putExtra("is_no_commit", true);
                startActivity(intent);
                break;
        }
    }
}
