/*
 * Sends a click on a friend's row to the adapter's handler as message code 1000, with the clicked
 * Friend attached as the message object.
 */
package com.dalmetia.ricedonate.im.adapter;

import android.view.View;

class FriendAdapter$1
    implements android.view.View.OnClickListener
{

    private FollowAdapter adapter;
    private final Friend friend;

    FriendAdapter$1(FollowAdapter followadapter, Friend friend1)
    {
        adapter = followadapter;
        friend = friend1;
    }

    @Override
    public void onClick(View view)
    {
        android.os.Message message = adapter.handler.obtainMessage(1000);
        message.obj = friend;
        adapter.handler.sendMessage(message);
    }
}
