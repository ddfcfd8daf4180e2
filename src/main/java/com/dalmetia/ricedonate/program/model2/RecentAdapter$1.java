/*
 * Reports a row click by posting a message with what 3. The message comes from the handler
 * returned by the static RecentAdapter.getHandler() and carries the captured row position in arg1.
 * sendToTarget queues it on that handler.
 */
package com.dalmetia.ricedonate.program.model2;

import android.os.Message;
import android.view.View;

class RecentAdapter$1 implements View.OnClickListener
{
    RecentAdapter$1( final RecentAdapter adapter, final int position )
    {
        this.adapter = adapter;
        this.position = position;
    }

    private RecentAdapter adapter;
    private final int position;
    
    @Override
    public void onClick( final View view )
    {
        Message msg = RecentAdapter.getHandler().obtainMessage( 3 );
        msg.arg1 = position;
        msg.sendToTarget();
    }
}
