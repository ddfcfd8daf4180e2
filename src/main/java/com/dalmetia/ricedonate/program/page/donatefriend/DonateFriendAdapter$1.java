/*
 * Click listener that reports a tapped row to a DonateFriendPage by posting message 100003 to the
 * page's handler, with the row position in arg1.
 */
package com.dalmetia.ricedonate.program.page.donatefriend;

import android.os.Message;
import android.view.View;

class DonateFriendAdapter$1 implements android.view.View.OnClickListener
{
    private DonateFriendPage page;
    private final int position;

    DonateFriendAdapter$1(DonateFriendPage view, int pos)
    {
        page = view;
        // The position is fixed here, so each listener reports only one row.
        position = pos;
    }

    @Override
    public void onClick(View v)
    {
        // Forward the clicked position to the page's handler
        if (page.handler != null)
        {
            // obtainMessage binds the message to this handler, so sendToTarget delivers it there.
            Message message = page.handler.obtainMessage(100003);
            message.arg1 = position;
            message.sendToTarget();
        }
    }
}
