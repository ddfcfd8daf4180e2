/*
 * Chat screen that fills a list with eleven generated messages and shows them through
 * ChatAdapter2. onCreate builds the messages and runs markTimeBoundaries to flag which ones show a
 * timestamp. Only after that is the list handed to the adapter, so the flags are set before the
 * first draw.
 */
package com.dalmetia.ricedonate.im.chat2;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class ChatPage2 extends MBaseActivity implements View.OnClickListener {
    private ChatAdapter2 adapter;
    private ListView listView;
    private List messages = new ArrayList();

    // 与上一条显示时间的消息相隔至少 300 秒时，标记显示时间
    private void markTimeBoundaries() {
        // Starting at 0 flags the first message whose time is at least 300. For the generated
        // times t, t+60 … t+600, indexes 0, 5 and 10 are flagged, since each comes 300 seconds
        // after the previously flagged one.
        long lastTime = 0;
        int i = 0;
        while (i < this.messages.size()) {
            if (((ChatMessage) this.messages.get(i)).time - lastTime >= 300) {
                ((ChatMessage) this.messages.get(i)).showTime = true;
            }
            // A message that was already flagged before this pass also becomes the new reference
            // time.
            if (((ChatMessage) this.messages.get(i)).showTime) {
                lastTime = ((ChatMessage) this.messages.get(i)).time;
            }
            i++;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.dalmetia.ricedonate.R.layout.chat_activity2);
        // Message i repeats hello i extra times, has isSelf set only for odd i, and is timed i
        // minutes after now plus one day.
        for (int i = 0; i < 11; i++) {
            ChatMessage message = new ChatMessage();
            String info = "米hello";
            for (int j = 0; j < i; j++) {
                info = new StringBuilder(String.valueOf(info)).append("hello").toString();
            }
            message.content = info;
            boolean isSelf = true;
            if (i % 2 != 1) {
                isSelf = false;
            }
            message.isSelf = isSelf;
            // Time is in seconds cast to int, the same unit as the 300-second gap in
            // markTimeBoundaries.
            message.time = (int) (((System.currentTimeMillis() / 1000) + ((long) (i * 60))) + 86400);
            message.avatarUrl = AccountManager.getInstance().getAvatarUrl();
            message.type = 1;
            AccountManager.getInstance().getUid();
            this.messages.add(message);
        }
        markTimeBoundaries();
        this.adapter = new ChatAdapter2(this);
        this.adapter.setData(this.messages);
        this.listView = (ListView) findViewById(com.dalmetia.ricedonate.R.id.lv_list);
        this.listView.setAdapter(this.adapter);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onClick(View view) {
    }
}
