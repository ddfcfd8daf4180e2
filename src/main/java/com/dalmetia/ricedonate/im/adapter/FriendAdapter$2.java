/*
 * Sends a click to the adapter's handler as message code 1001 with the row's Friend attached, a
 * code distinct from the 1000 listener so the handler can tell the clicks apart.
 */
package com.dalmetia.ricedonate.im.adapter;

import android.view.View;

class FriendAdapter$2
    implements android.view.View.OnClickListener
{

    private FollowAdapter adapter;
    private final Friend friend;

    FriendAdapter$2(FollowAdapter followadapter, Friend friend1)
    {
        adapter = followadapter;
        friend = friend1;
    }

    @Override
    public void onClick(View view)
    {
        android.os.Message message = adapter.handler.obtainMessage(1001);
        message.obj = friend;
        adapter.handler.sendMessage(message);
    }
}
