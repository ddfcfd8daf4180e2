/*
 * Opens a ChatPage for the profile shown in the owning UserInfoActivity, passing that profile's
 * uid and nickname as intent extras.
 */
package com.dalmetia.ricedonate.im;

import android.content.Intent;
import android.view.View;

import com.dalmetia.ricedonate.im.chat.ChatPage;

class ChatClickListener implements View.OnClickListener {
    private UserInfoActivity activity = null;
    ChatClickListener(UserInfoActivity act) {
        activity = act;
    }
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ChatPage.class);
        // userInfo is read at click time, so the chat targets whatever profile is bound when the
        // button is tapped.
        intent.putExtra("target_uid_intent_key", activity.userInfo.uid);
        intent.putExtra("target_name_intent_key", activity.userInfo.nickname);
        activity.startActivity(intent);
    }
}
