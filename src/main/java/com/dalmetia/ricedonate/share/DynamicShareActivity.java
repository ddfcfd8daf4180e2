/*
 * Shows the share panel with the dynamic-card layout. Its extra button opens DynamicCardActivity
 * with the dynamic's id, title, image URL and module copied from the launching intent, then closes
 * this page.
 */
package com.dalmetia.ricedonate.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.main.page.dynamiccard.DynamicCardActivity;

/**
 * 动态卡片的分享页面，比普通分享页面多一个跳转到动态卡片的入口。
 */
public class DynamicShareActivity extends ShareActivity{

    private Intent shareIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog_dynamic);

        initShare();

        // Kept so the click handler can read the launch extras later.
        shareIntent = getIntent();
        bindDynamicClick();
    }

    private void bindDynamicClick(){
        findViewById(R.id.tv_share_dynamic_click).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DynamicCardActivity.class);
                // A missing int extra becomes 0 here and for "module" below.
                intent.putExtra("dynamic_id", shareIntent.getIntExtra("dynamic_id", 0));
                intent.putExtra("title", shareIntent.getStringExtra("title"));
                intent.putExtra("img_url", shareIntent.getStringExtra("img_url"));
                intent.putExtra("module", shareIntent.getIntExtra("module", 0));
                activity.startActivity(intent);
                // The card slides in from the bottom, and this page gets no exit animation.
                activity.overridePendingTransition(R.anim.anim_in_bottom, 0);
                // ShareActivity's finish override runs here too, so the loading dialog is
                // dismissed and the share type is reset.
                DynamicShareActivity.this.finish();
            }
        });
    }
}
