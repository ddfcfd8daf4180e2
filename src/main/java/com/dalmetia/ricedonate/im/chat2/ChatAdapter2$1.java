/*
 * Click listener that forwards every click to the static ChatAdapter2.onItemClick, whichever view
 * was clicked.
 */
package com.dalmetia.ricedonate.im.chat2;

import android.view.View;

class ChatAdapter2$1 implements View.OnClickListener {
    private final ChatAdapter2 adapter;

    ChatAdapter2$1(ChatAdapter2 chatAdapter2) {
        this.adapter = chatAdapter2;
    }

    @Override
    public void onClick(View v) {
        ChatAdapter2.onItemClick();
    }
}
