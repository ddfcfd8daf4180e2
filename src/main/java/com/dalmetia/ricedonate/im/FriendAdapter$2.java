/*
 * Second click listener for a friend row that works like FriendAdapter$1 but tags its message
 * 1001, so one handler can tell the two actions apart.
 */
package com.dalmetia.ricedonate.im;

import android.os.Message;
import android.view.View;

class FriendAdapter$2 implements View.OnClickListener
{
    private FriendViewHolder holder;
    private final FriendItem item;
    
    FriendAdapter$2(FriendViewHolder holder, final FriendItem item)
    {
        this.holder = holder;
        this.item = item;
    }
    
    @Override
    public void onClick(View v)
    {
        // hands the clicked friend entry to the handler as message 1001
        final Message msg = holder.handler.obtainMessage(1001);
        // The item attached is the one bound when the listener was created.
        msg.obj = item;
        holder.handler.sendMessage(msg);
    }
    
}
